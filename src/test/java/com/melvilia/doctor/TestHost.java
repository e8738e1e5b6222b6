/*
 * Holds a Robolectric shadow for ServiceWorkerController and the launch helper that the tests
 * share. When Robolectric applies the shadow, getInstance hands back a stub whose settings getter
 * returns null and whose client setter ignores its argument. launch registers a current WebView
 * package and resolves the launcher activity from the package manager. It then drives that
 * activity through setup and idles the main looper, so posted work has run before a test inspects
 * it.
 */
package com.melvilia.doctor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Test host: what Robolectric's device lacks (a service-worker controller, a WebView), and the app's launch. */
@Implements(ServiceWorkerController.class)
public class TestHost {

    /**
     * Each call builds a new anonymous stub, so no state is shared between callers.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }

    /** Starts the manifest's launcher activity through create, start and resume and runs what it posts, as Android does. */
    @SuppressWarnings("unchecked")
    static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        // Registers a current WebView package so that code reading it gets a PackageInfo with a
        // package name and a version name instead of none.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context app = RuntimeEnvironment.getApplication();
        // The activity class comes from the manifest's launcher intent, not from a direct
        // reference. The unchecked cast relies on that launcher being MainActivity.
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity((Class<MainActivity>) launcher, intent).setup();
        // Runs the tasks the activity posted during setup, so tests see their effects.
        shadowOf(getMainLooper()).idle();
        return controller;
    }
}
