package com.prisavan.kaspachat;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.core.app.ServiceCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs claim proofs inside KeepAliveService, one at a time, and reports each
 * outcome to the listener.
 */
final class ZkProve {

    static final String ACTION = "com.prisavan.kaspachat.ZK_PROVE";
    private static final String TAG = "KeepAlive";
    static final int INPUT_BYTES = 800;

    /**
     * How the outcome gets to the web layer. Set by the plugin; if no
     * listener is set when a proof finishes, the outcome is only logged.
     */
    interface Listener { void done(String id, boolean ok, long ms, String path, String error); }
    /**
     * The plugin thread sets this and the prover thread reads it.
     */
    static volatile Listener listener;

    private ZkProve() {}

    // One thread: proofs are queued and run one after another.
    private static final ExecutorService prover = Executors.newSingleThreadExecutor();
    // Number of proofs queued or running; the service stops itself when it
    // reaches zero and keep-alive is not wanted.
    static final AtomicInteger proving = new AtomicInteger();
    // Whether the app has asked to stay connected in the background. A
    // finished proof must not stop the service then.
    static volatile boolean keepAliveWanted = false;

    /** Queue a proof. Does not block; the caller is the UI thread. */
    static int start(KeepAliveService service, Intent intent) {
        // A service started with startForegroundService must enter the foreground promptly. This
        // happens before any parsing or queueing.
        service.showForeground("Preparing private sending");

        final String id = intent.getStringExtra("id");
        byte[] input = intent.getByteArrayExtra("input");
        // The hex fallback is used only when no byte array was given. A hex string of the wrong
        // length leaves input null, and run reports "no input".
        if (input == null) {
            // Accept the input as hex when no byte array was given.
            String hex = intent.getStringExtra("inputHex");
            if (hex != null && hex.length() == INPUT_BYTES * 2) {
                input = new byte[INPUT_BYTES];
                for (int i = 0; i < input.length; i++) {
                    input[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                }
            }
        }
        // This is counted before queueing, so stopKeepAlive sees the proof as pending even before
        // it starts.
        proving.incrementAndGet();
        final byte[] in = input;

        prover.execute(() -> run(service, id, in));
        // If the process is killed, the system is not asked to restart the service for this start.
        return Service.START_NOT_STICKY;
    }

    private static void run(KeepAliveService service, String id, byte[] input) {
        // Keep the CPU on while proving; the timeout makes sure the lock is
        // never held indefinitely.
        PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wake =
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kaspachat:zkprove");
        // 15 min is 900,000 ms, after which the lock expires even if the proof is still running.
        wake.acquire(15 * 60 * 1000L);

        long t0 = System.currentTimeMillis();
        boolean ok = false;
        String path = null;
        String error = null;
        try {
            // A null input or one that is not exactly 800 bytes is reported without calling the
            // prover.
            if (input == null || input.length != INPUT_BYTES) {
                error = "no input";
            } else if (!ZkClaim.available()) {
                error = "the prover is not included in this build";
            } else {
                byte[] receipt = ZkClaim.prove(input);
                if (receipt != null) {
                    // Store the receipt under the claim id; the web layer
                    // reads or drops it through the plugin.
                    File dir = new File(service.getFilesDir(), "zk");
                    // The result is ignored because the directory may already exist. A real
                    // failure surfaces when the file is opened.
                    dir.mkdirs();
                    File f = new File(dir, id + ".rcpt");
                    // An earlier receipt with the same id is overwritten.
                    try (FileOutputStream out = new FileOutputStream(f)) {
                        out.write(receipt);
                    }
                    path = f.getPath();
                    ok = true;
                } else {
                    error = "the proof failed";
                }
            }
        } catch (Throwable t) {
            // Report any failure, native link errors included.
            error = String.valueOf(t);
        } finally {
            // The wake lock is released on every path, including failures.
            wake.release();
        }
        long ms = System.currentTimeMillis() - t0;

        // adb logcat -s KeepAlive:I
        Log.i(TAG, "claim " + id + " ok=" + ok + " ms=" + ms
            + (error != null ? " error=" + error : ""));

        Listener l = listener;
        // Each outcome is reported before the counter drops.
        if (l != null) l.done(id, ok, ms, path, error);

        int left = proving.decrementAndGet();
        // The service stops only when no proof remains and keep-alive has been turned off.
        if (left == 0 && !keepAliveWanted) {
            // Started only to prove: remove the notification and stop.
            ServiceCompat.stopForeground(service, ServiceCompat.STOP_FOREGROUND_REMOVE);
            service.stopSelf();
        } else if (left == 0) {
            // Keep-alive is still wanted, so the notification text goes back to its keep-alive
            // text.
            service.showForeground("Checking for new messages");
        }
    }
}
