/*
 * Launches the app once and prints the WebView's last loaded URL and its AndroidNativeApp
 * interface to standard output, with no assertions.
 */
package com.melvilia.doctor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import static org.robolectric.Shadows.shadowOf;

/** The README's start: launches the app on Robolectric with its log printed. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        // Sends Robolectric's log to standard output so the app's log lines print alongside the
        // summary line.
        ShadowLog.stream = System.out;
        MainActivity activity = TestHost.launch().get();
        ShadowWebView web = shadowOf(activity.getBridge().getWebView());
        System.out.println("WebView at " + web.getLastLoadedUrl() + ", AndroidNativeApp: " + web.getJavascriptInterface("AndroidNativeApp"));
    }
}
