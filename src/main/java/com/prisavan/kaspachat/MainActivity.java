/*
 * Hosts the web app and, on Android 14 and up, passes each screenshot of this activity to the
 * plugin while the activity is visible, registering the callback in onStart and removing it in
 * onStop.
 */
package com.prisavan.kaspachat;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate so that the bridge it builds includes this plugin.
        registerPlugin(KaspaChatNativePlugin.class);
        super.onCreate(savedInstanceState);
    }

    private Activity.ScreenCaptureCallback cb;

    // Android 14 and up report screenshots of this activity; forward them to
    // the web layer.
    @Override
    public void onStart() {
        super.onStart();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            cb = () -> KaspaChatNativePlugin.screenshot();
            registerScreenCaptureCallback(getMainExecutor(), cb);
        }
    }

    @Override
    public void onStop() {
        // cb stays null if onStart never registered a callback, so there is nothing to remove.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && cb != null) {
            unregisterScreenCaptureCallback(cb);
        }
        super.onStop();
    }
}
