/*
 * Hosts a Capacitor web app in an edge-to-edge window and routes every Android back gesture into
 * the page's JavaScript. Back events from the Android 13+ dispatcher, the AndroidX back dispatcher
 * and raw key events all go through triggerAppBackAction. That method drops repeats within 250 ms
 * and then asks the page to handle navigation. The page can call back through the AndroidNativeApp
 * interface to exit, which requires two calls within two seconds.
 */
package com.melvilia.doctor;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Set by the first performAppExit call and cleared 2000 ms later, so only a second call inside
     * that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    /**
     * Time of the last accepted back trigger. One physical press can reach triggerAppBackAction
     * through several of the registered paths, and this value lets the later arrivals be dropped.
     */
    private long lastNativeBackTriggerTime = 0;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        getWindow().setStatusBarColor(android.graphics.Color.TRANSPARENT);
        getWindow().setNavigationBarColor(android.graphics.Color.WHITE);

        // Gives the WebView a bottom margin equal to the navigation bar inset, so content is not
        // drawn under it, while the top stays flush under the transparent status bar. Layout
        // params are reset only when a margin differs, which avoids a relayout on every inset
        // pass.
        androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), (v, windowInsets) -> {
            androidx.core.graphics.Insets insets = windowInsets.getInsets(androidx.core.view.WindowInsetsCompat.Type.navigationBars());
            int bottomInset = insets.bottom;

            View webView = bridge != null ? bridge.getWebView() : null;
            if (webView != null) {
                android.view.ViewGroup.MarginLayoutParams p = (android.view.ViewGroup.MarginLayoutParams) webView.getLayoutParams();
                if (p != null && (p.topMargin != 0 || p.bottomMargin != bottomInset)) {
                    p.topMargin = 0;
                    p.bottomMargin = bottomInset;
                    webView.setLayoutParams(p);
                }
            }
            return windowInsets;
        });

        if (androidx.core.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // 101 is the request code, and no permission result callback is overridden here.
            androidx.core.app.ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.CAMERA}, 101);
        }

        // Runs again in onResume, so the interface is re-registered whenever the activity returns
        // to the foreground.
        attachNativeInterface();
        
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                android.window.OnBackInvokedDispatcher.PRIORITY_OVERLAY,
                () -> {
                    triggerAppBackAction();
                }
            );
        }

        getOnBackPressedDispatcher().addCallback(this, new androidx.activity.OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                triggerAppBackAction();
            }
        });
    }
    
    @Override
    public void onResume() {
        super.onResume();
        attachNativeInterface();
    }
    
    private void attachNativeInterface() {
        if (bridge != null && bridge.getWebView() != null) {
            bridge.getWebView().post(() -> {
                try {
                    bridge.getWebView().addJavascriptInterface(new AndroidNativeInterface(), "AndroidNativeApp");
                    bridge.getWebView().setLongClickable(false);
                    // Consuming every long click, together with the null action modes below,
                    // blocks the text-selection and copy toolbar.
                    bridge.getWebView().setOnLongClickListener(v -> true);
                    
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        bridge.getWebView().setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                    }
                } catch (Exception e) {
                    android.util.Log.e("PRO_DENTAL_LAB", "Error attaching AndroidNativeApp interface", e);
                }
            });
        }
    }

    @Override
    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback) {
        return null;
    }

    @Override
    public android.view.ActionMode onWindowStartingActionMode(android.view.ActionMode.Callback callback, int type) {
        return null;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Acts only on key release and returns true, so the default back handling never finishes
        // the activity; the key-down event passes to super unchanged.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            triggerAppBackAction();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public void triggerAppBackAction() {
        long currentTime = System.currentTimeMillis();
        // Example: a key event accepted at t=1000 and a dispatcher callback at t=1100 differ by
        // 100, which is under 250, so the second is ignored.
        if (currentTime - lastNativeBackTriggerTime < 250) {
            return;
        }
        lastNativeBackTriggerTime = currentTime;

        android.util.Log.d("PRO_DENTAL_LAB", "triggerAppBackAction invoked");
        runOnUiThread(() -> {
            if (bridge != null) {
                try {
                    // The DOM "backbutton" event and the script below both run for every accepted
                    // press; an exception in the event does not stop the script.
                    bridge.triggerJSEvent("backbutton", "document");
                } catch (Exception e) {
                    android.util.Log.w("PRO_DENTAL_LAB", "triggerJSEvent error: " + e.getMessage());
                }
                if (bridge.getWebView() != null) {
                    // Prefers a page-defined window.handleAppBackAction and falls back to browser
                    // history; the callback only logs the returned value.
                    String js = "(function() { " +
                            "if (typeof window.handleAppBackAction === 'function') { " +
                                "return window.handleAppBackAction(); " +
                            "} else { " +
                                "window.history.back(); return true; " +
                            "} " +
                        "})()";
                    bridge.getWebView().evaluateJavascript(js, value -> {
                        android.util.Log.d("PRO_DENTAL_LAB", "handleAppBackAction evaluated: " + value);
                    });
                }
            }
        });
    }

    /**
     * Its methods are called from a JavaScript bridge thread, so state changes are moved onto the
     * UI thread.
     */
    public class AndroidNativeInterface {
        @JavascriptInterface
        public void performAppExit() {
            runOnUiThread(() -> {
                // Example: a call at t=0 shows the toast and arms the flag, and a second call at
                // t=1500 exits. A second call at t=2500 would instead find the flag already reset
                // and show the toast again.
                if (doubleBackToExitPressedOnce) {
                    finishAffinity(); 
                    System.exit(0);
                } else {
                    doubleBackToExitPressedOnce = true;
                    Toast.makeText(MainActivity.this, "Press back again to exit PRO DENTAL LAB", Toast.LENGTH_SHORT).show();

                    new Handler(Looper.getMainLooper()).postDelayed(() -> doubleBackToExitPressedOnce = false, 2000);
                }
            });
        }
    }
}
