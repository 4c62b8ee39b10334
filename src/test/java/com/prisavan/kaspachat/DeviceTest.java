/*
 * Checks the device-facing plugin calls and the web view's keyboard hints, each on a freshly
 * launched MainActivity. Battery calls are checked against Robolectric's PowerManager and its
 * record of started activities. Screenshots are simulated by calling the observer the activity
 * registered with Android, then idling the main looper so that any answer reaches the recorded
 * page scripts.
 */
package com.prisavan.kaspachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IScreenCaptureObserver;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.inputmethod.EditorInfo;

import androidx.test.platform.app.InstrumentationRegistry;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    @Test
    public void batteryStatusGivesWhatThePowerManagerSays() throws Exception {
        MainActivity a = WebLayer.launch();
        assertFalse(ignoring(a));
        // Changing the shadow's state flips the answer, so batteryStatus must ask the PowerManager
        // on each call.
        shadowOf(a.getSystemService(PowerManager.class))
            .setIgnoringBatteryOptimizations(a.getPackageName(), true);
        assertTrue(ignoring(a));
    }

    @Test
    public void requestBatteryExemptionOpensTheSystemPrompt() throws Exception {
        MainActivity a = WebLayer.launch();
        WebLayer.call(a, "requestBatteryExemption", new JSObject());
        Intent prompt = shadowOf(a.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals("package:com.prisavan.kaspachat", prompt.getDataString());
        assertNotEquals(0, prompt.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void aScreenshotWhileStartedTellsTheWebLayer() throws Exception {
        MainActivity a = WebLayer.launch();
        String events = WebLayer.listen(a, "screenshot");
        screenshot(a);
        assertTrue(WebLayer.answer(events).getBoolean("success"));

        // After onStop a screenshot must send nothing: no recorded script may carry this
        // listener's callback id.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(a);
        screenshot(a);
        // Runs any work posted to the main thread before the scan, so a late answer would still be
        // caught.
        shadowOf(Looper.getMainLooper()).idle();
        for (String script : WebShadows.Page.scripts) {
            assertFalse(script.contains("\"callbackId\":\"" + events + "\""));
        }
    }

    @Test
    public void everyInputConnectionOfTheWebViewAsksTheKeyboardNotToLearn() {
        MainActivity a = WebLayer.launch();
        // Each pass builds a new input connection with a fresh EditorInfo, so the flag must be set
        // every time, not only once.
        for (int i = 0; i < 2; i++) {
            EditorInfo info = new EditorInfo();
            a.getBridge().getWebView().onCreateInputConnection(info);
            assertNotEquals(0, info.imeOptions & EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        }
    }

    private static boolean ignoring(MainActivity a) throws Exception {
        return WebLayer.call(a, "batteryStatus", new JSObject())
            .getJSONObject("data").getBoolean("ignoring");
    }

    /** Android's part: the observer the activity registered hears of a screenshot. */
    private static void screenshot(MainActivity a) throws Exception {
        // Reads Activity's private fields by name, so these fields must exist on the platform
        // version Robolectric runs.
        Object handler = ReflectionHelpers.getField(a, "mScreenCaptureCallbackHandler");
        IScreenCaptureObserver observer = ReflectionHelpers.getField(handler, "mObserver");
        observer.onScreenCaptured();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
