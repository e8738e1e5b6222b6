/*
 * Checks the launched activity and its WebView through Robolectric shadows: the loaded URL,
 * edge-to-edge window colors and inset margins, the camera permission request, the JavaScript
 * interface with long-click and autofill settings, back-press throttling, exit arming and
 * action-mode suppression. Before each test, launch starts a fresh activity through
 * TestHost.launch and stores the controller, activity, WebView and its shadow. The tests use that
 * shared state and the main-looper shadow.
 */
package com.melvilia.doctor;

import android.Manifest;
import android.graphics.Color;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Idling this shadow runs tasks posted to the main thread, and idleFor also moves the fake
     * clock forward.
     */
    private final ShadowLooper looper = shadowOf(getMainLooper());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView view;
    private ShadowWebView web;

    @Before
    public void launch() throws Exception {
        controller = TestHost.launch();
        activity = controller.get();
        view = activity.getBridge().getWebView();
        web = shadowOf(view);
    }

    @Test
    public void startLoadsTheBundledPage() {
        assertEquals("https://localhost", web.getLastLoadedUrl());
    }

    @Test
    public void edgeToEdgeFollowsTheNavigationBarInset() {
        Window window = activity.getWindow();
        assertFalse(window.decorFitsSystemWindows());
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());
        assertEquals(Color.WHITE, window.getNavigationBarColor());
        // Only a 48-pixel bottom navigation-bar inset is set. Dispatching it from the decor view
        // must reach the WebView's layout params as a bottom margin, keep the top margin at 0 and
        // return insets that are not consumed.
        WindowInsetsCompat insets = new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.navigationBars(), Insets.of(0, 0, 0, 48)).build();
        assertFalse(ViewCompat.dispatchApplyWindowInsets(window.getDecorView(), insets).isConsumed());
        MarginLayoutParams p = (MarginLayoutParams) view.getLayoutParams();
        assertEquals(0, p.topMargin);
        assertEquals(48, p.bottomMargin);
    }

    @Test
    public void asksForCameraOnlyWhenNotGranted() throws Exception {
        // This is the request made by the launch in launch(): request code 101, asking for CAMERA
        // alone.
        var request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(101, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Once the permission is granted, a second launch must request nothing, so its activity's
        // shadow reports null.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertNull(shadowOf(TestHost.launch().get()).getLastRequestedPermission());
    }

    @Test
    public void pageGetsTheNativeInterfaceOnCreateAndResume() {
        assertNotNull(web.getJavascriptInterface("AndroidNativeApp"));
        // True means the long-click listener consumes the long press.
        assertTrue(web.getOnLongClickListener().onLongClick(view));
        assertEquals(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS, view.getImportantForAutofill());
        // Removing the interface and then pausing and resuming shows that resume adds it back;
        // idling runs anything the resume posted.
        view.removeJavascriptInterface("AndroidNativeApp");
        controller.pause().resume();
        looper.idle();
        assertNotNull(web.getJavascriptInterface("AndroidNativeApp"));
    }

    @Test
    public void backPressRunsThePageBackActionOncePer250Ms() throws InterruptedException {
        // A back key-up first evaluates the page's back handler. After the looper runs pending
        // tasks, the last evaluated script is the Capacitor backbutton event.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(web.getLastEvaluatedJavascript().contains("window.handleAppBackAction()"));
        looper.idle();
        assertEquals("window.Capacitor.triggerEvent(\"backbutton\", \"document\")", web.getLastEvaluatedJavascript());
        // This press comes within 250 ms of the first, so the page back action does not run again
        // and the backbutton script stays last. Once 250 ms of real time has passed, the next
        // press runs the back action again.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("backbutton"));
        Thread.sleep(250);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("window.handleAppBackAction()"));
    }

    @Test
    public void performAppExitArmsForTwoSeconds() {
        // Calls the interface object directly, as page script would through the bridge.
        MainActivity.AndroidNativeInterface page = (MainActivity.AndroidNativeInterface) web.getJavascriptInterface("AndroidNativeApp");
        page.performAppExit();
        assertEquals("Press back again to exit PRO DENTAL LAB", ShadowToast.getTextOfLatestToast());
        // Advancing the fake clock 2000 ms disarms the exit, so the second call shows another
        // toast, making two, and the activity is not finishing.
        looper.idleFor(Duration.ofMillis(2000));
        page.performAppExit(); // were it still armed, this would end the JVM
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noTextSelectionActionMode() {
        // Both overloads must return null: one with a null callback and one with the floating
        // type.
        assertNull(activity.onWindowStartingActionMode(null));
        assertNull(activity.onWindowStartingActionMode(null, ActionMode.TYPE_FLOATING));
    }
}
