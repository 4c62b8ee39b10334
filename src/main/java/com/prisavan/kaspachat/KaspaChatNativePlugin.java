package com.prisavan.kaspachat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Native bridge between the JS layer and the Android-only things: the
 * foreground keep-alive service, the background ZK prover, battery-optimization
 * exemption management and HTTP requests through tor. The plugin is registered
 * manually in MainActivity.
 */
@CapacitorPlugin(name = "KaspaChatNative")
public class KaspaChatNativePlugin extends Plugin {

    @Override
    public void load() {
        // Each load replaces both the static instance and the prover listener, so events always go
        // to the most recently loaded plugin.
        instance = this;
        // The prover runs in the service, so its outcome is delivered
        // through a listener and forwarded to the web layer as an event.
        ZkProve.listener = (id, ok, ms, path, error) -> {
            // This runs on the prover thread, after the proof and its receipt file are done.
            JSObject d = new JSObject();
            d.put("id", id);
            d.put("ok", ok);
            d.put("ms", ms);
            if (path != null) d.put("path", path);
            if (error != null) d.put("error", error);
            notifyListeners("zkClaim", d);
        };
    }

    // The most recently loaded instance; the static lets MainActivity reach it.
    private static KaspaChatNativePlugin instance;

    /**
     * Tells the web layer that a screenshot was taken. Called by MainActivity
     * on Android 14 and up.
     */
    static void screenshot() {
        // The field is read once so the check and the call use the same instance. Before any
        // plugin has loaded, the event is dropped.
        KaspaChatNativePlugin p = instance;
        if (p != null) p.notifyListeners("screenshot", new JSObject());
    }

    // Gives the blocking network and tor work somewhere to run that isn't the
    // UI thread.
    private static final ExecutorService net = Executors.newCachedThreadPool();
    // 0 means not started. Guarded by the TorBridge class monitor; there is one
    // tor instance for the whole app.
    private static int torPort = 0;

    /** Start the keep-alive service. */
    @PluginMethod
    public void startKeepAlive(PluginCall call) {
        Context ctx = getContext();
        Intent intent = new Intent(ctx, KeepAliveService.class);
        // From API 26 a service started this way must call startForeground soon after.
        // KeepAliveService does that on every start, whichever action it gets.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
        else ctx.startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void stopKeepAlive(PluginCall call) {
        // This is cleared before checking for running proofs. A proof that finishes later then
        // sees keep-alive is unwanted and stops the service itself.
        ZkProve.keepAliveWanted = false;
        if (ZkProve.proving.get() > 0) {
            // A proof is still running; the service stops itself once it
            // finishes.
            call.resolve();
            return;
        }
        getContext().stopService(new Intent(getContext(), KeepAliveService.class));
        call.resolve();
    }

    /**
     * Prove a claim in the background, in the foreground service.
     *
     * @param id the claim id (1-64 chars of [A-Za-z0-9_-]). This also names
     *           the file the receipt is stored under.
     * @param input the 800-byte input as hex (1600 chars).
     */
    @PluginMethod
    public void proveClaim(PluginCall call) {
        String id = call.getString("id");
        String hex = call.getString("input");
        // The id becomes a file name, so constrain it to something that
        // cannot be a path.
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")
            || hex == null || hex.length() != ZkProve.INPUT_BYTES * 2) {
            call.reject("id and a " + ZkProve.INPUT_BYTES + "-byte input (hex) are required");
            return;
        }
        byte[] input = new byte[ZkProve.INPUT_BYTES];
        for (int i = 0; i < input.length; i++) {
            // Byte i comes from hex chars 2i and 2i+1. For example, "ff" parses to 255 and is
            // stored as (byte) -1.
            input[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        Context ctx = getContext();
        // The bytes travel as an intent extra. onStartCommand sends ACTION to ZkProve.start
        // instead of the keep-alive path.
        Intent intent = new Intent(ctx, KeepAliveService.class).setAction(ZkProve.ACTION)
            .putExtra("id", id).putExtra("input", input);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.startForegroundService(intent);
        else ctx.startService(intent);
        call.resolve();
    }

    /**
     * Hand the stored receipt back to the web layer as hex.
     */
    @PluginMethod
    public void readClaim(PluginCall call) {
        // An invalid id gives null and is rejected the same way as a missing file.
        File f = claimFile(call);
        if (f == null || !f.isFile()) {
            call.reject("no such claim");
            return;
        }
        try {
            byte[] data = Files.readAllBytes(f.toPath());
            StringBuilder hex = new StringBuilder(data.length * 2);
            // Each byte becomes two lowercase hex digits, so a 3-byte receipt gives 6 chars. For
            // example, (byte) -1 gives "ff".
            for (byte b : data) hex.append(String.format("%02x", b));
            JSObject d = new JSObject();
            d.put("receipt", hex.toString());
            call.resolve(d);
        } catch (IOException e) {
            call.reject(String.valueOf(e));
        }
    }

    @PluginMethod
    public void dropClaim(PluginCall call) {
        // A missing file or an invalid id still resolves, so dropping the same claim twice is not
        // an error.
        File f = claimFile(call);
        if (f != null) f.delete();
        call.resolve();
    }

    /** The one place the file name is built, so it is validated once. */
    private File claimFile(PluginCall call) {
        String id = call.getString("id");
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,64}")) return null;
        // The path is files/zk/<id>.rcpt, the same path ZkProve.run writes to.
        return new File(new File(getContext().getFilesDir(), "zk"), id + ".rcpt");
    }

    /**
     * Whether the OS lets this app run freely in the background.
     */
    @PluginMethod
    public void batteryStatus(PluginCall call) {
        PowerManager pm = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
        JSObject d = new JSObject();
        d.put("ignoring", pm.isIgnoringBatteryOptimizations(getContext().getPackageName()));
        call.resolve(d);
    }

    /** Open the system prompt asking to exempt this app from battery
     * optimizations. */
    @PluginMethod
    public void requestBatteryExemption(PluginCall call) {
        Intent intent = new Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:" + getContext().getPackageName()));
        // Starting an activity from a non-activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getContext().startActivity(intent);
        call.resolve();
    }

    // Starts tor once per process and resolves with its SOCKS port.
    @PluginMethod
    public void torStart(PluginCall call) {
        String fallback = call.getString("host", "");
        File dir = new File(getContext().getFilesDir(), "tor");
        net.execute(() -> {
            int current;
            // Concurrent calls serialize here, so tor starts only once. A failed start leaves
            // torPort at 0, so the next call tries again.
            synchronized (TorBridge.class) {
                if (torPort == 0) {
                    int port = TorBridge.start(dir.getPath(), fallback);
                    if (port <= 0) {
                        call.reject(TorBridge.error());
                        return;
                    }
                    torPort = port;
                }
                // The port is read inside the lock so it is never seen half-set.
                current = torPort;
            }
            JSObject d = new JSObject();
            d.put("port", current);
            call.resolve(d);
        });
    }

    /**
     * Make one HTTP request through tor's SOCKS port and hand back the whole
     * response: status, headers (lower-cased, first value) and body as text.
     */
    @PluginMethod
    public void torFetch(PluginCall call) {
        // The port is used as given. It is normally the value torStart resolved with.
        int port = call.getInt("port", 0);
        String url = call.getString("url");
        String method = call.getString("method", "GET");
        JSObject headers = call.getObject("headers", new JSObject());
        String body = call.getString("body");

        net.execute(() -> {
            HttpURLConnection conn = null;
            try {
                Proxy proxy = new Proxy(Proxy.Type.SOCKS,
                        new InetSocketAddress("127.0.0.1", port));
                conn = (HttpURLConnection) new URL(url).openConnection(proxy);
                // The read timeout limits each blocking read, not the whole response.
                conn.setConnectTimeout(90_000);
                conn.setReadTimeout(120_000);
                // Never cache responses.
                conn.setUseCaches(false);
                conn.setRequestMethod(method);
                for (Iterator<String> it = headers.keys(); it.hasNext(); ) {
                    String k = it.next();
                    conn.setRequestProperty(k, headers.getString(k));
                }
                if (body != null) {
                    conn.setDoOutput(true);
                    try (OutputStream out = conn.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                // Error statuses are returned as data with their body; only a
                // failure to connect at all is rejected.
                int status = conn.getResponseCode();
                // An error status with no body gives a null stream, which yields an empty body
                // string.
                InputStream in = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (in != null) {
                    try (InputStream stream = in) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = stream.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
                JSObject h = new JSObject();
                for (Map.Entry<String, List<String>> e : conn.getHeaderFields().entrySet()) {
                    // The status line comes back under a null key. Headers that repeat keep only
                    // their first value.
                    if (e.getKey() == null || e.getValue().isEmpty()) continue;
                    h.put(e.getKey().toLowerCase(), e.getValue().get(0));
                }
                JSObject d = new JSObject();
                d.put("status", status);
                d.put("headers", h);
                // The body is always decoded as UTF-8, whatever the response's content type.
                d.put("body", out.toString("UTF-8"));
                call.resolve(d);
            } catch (Exception e) {
                // Malformed URLs, bad methods, connect failures and timeouts all end up here.
                call.reject("Tor request failed: " + e.getMessage());
            } finally {
                // This runs on success and on failure, so no connection is left open.
                if (conn != null) conn.disconnect();
            }
        });
    }
}
