/*
 * Checks that startKeepAlive and stopKeepAlive control KeepAliveService and its foreground
 * notification. The second test keeps a proof open by swapping ZkProve's static listener for one
 * that blocks on a latch, so that stopKeepAlive runs while the proof is pending. The service must
 * then outlast the stop request and stop itself, along with its foreground state, once the proof
 * ends.
 */
package com.prisavan.kaspachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    @Test
    public void startKeepAliveShowsTheNotificationUntilStopKeepAlive() throws Exception {
        MainActivity a = WebLayer.launch();
        assertTrue(WebLayer.call(a, "startKeepAlive", new JSObject()).getBoolean("success"));
        KeepAliveService service = WebLayer.startService(a);
        assertNotification(service);
        // A sticky restart arrives with a null intent and takes the same path.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 2));
        assertNotification(service);

        assertTrue(WebLayer.call(a, "stopKeepAlive", new JSObject()).getBoolean("success"));
        // stopKeepAlive must stop the service through stopService, which the application shadow
        // records.
        Intent stopped = shadowOf(a.getApplication()).getNextStoppedService();
        assertEquals(KeepAliveService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void stopKeepAliveDuringAProofLeavesTheServiceToStopItself() throws Exception {
        MainActivity a = WebLayer.launch();
        WebLayer.call(a, "startKeepAlive", new JSObject());
        KeepAliveService service = WebLayer.startService(a);
        // Hold the proof open: the prover calls the listener before it counts the proof done.
        CountDownLatch proofEnds = new CountDownLatch(1);
        ZkProve.Listener plugin = ZkProve.listener;
        // The wrapper blocks the prover's thread, then passes the result on to the listener saved
        // just before.
        ZkProve.listener = (id, ok, ms, path, error) -> {
            try {
                proofEnds.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            plugin.done(id, ok, ms, path, error);
        };
        WebLayer.call(a, "proveClaim",
            new JSObject().put("id", "pending").put("input", "00".repeat(ZkProve.INPUT_BYTES)));
        // Hands the already running service the intent that proveClaim asked to start, with start
        // id 2.
        service.onStartCommand(shadowOf(a.getApplication()).getNextStartedService(), 0, 2);

        // The finally releases the latch even when an assertion fails, so the prover's thread is
        // not left waiting.
        try {
            assertTrue(WebLayer.call(a, "stopKeepAlive", new JSObject()).getBoolean("success"));
            // Neither stopService nor stopSelf may have happened while the proof is held.
            assertNull(shadowOf(a.getApplication()).getNextStoppedService());
            assertFalse(shadowOf(service).isStoppedBySelf());
        } finally {
            proofEnds.countDown();
        }
        // The proof ends on another thread, so this polls for up to 10 seconds for stopSelf.
        long end = System.currentTimeMillis() + 10_000;
        while (!shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private static void assertNotification(KeepAliveService service) {
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("KaspaChat is connected", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Checking for new messages", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.mipmap.ic_launcher, n.getSmallIcon().getResId());
        // The tap intent is read back from the notification's PendingIntent and must open
        // MainActivity.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
    }
}
