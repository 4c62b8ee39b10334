package com.prisavan.kaspachat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Plays the web layer: posts calls to the bridge's androidBridge interface and reads what
 * the bridge answers through window.Capacitor.fromNative. */
final class WebLayer {
    private static final String ANSWER = "window.Capacitor.fromNative(";
    private static int callbacks;

    private WebLayer() {}

    /** Launches MainActivity as Android would, on a device with a current WebView. */
    static MainActivity launch() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        WebShadows.Page.scripts.clear();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Plays Android's part: starts KeepAliveService with the intent the app last sent. */
    static KeepAliveService startService(MainActivity a) {
        Intent intent = shadowOf(a.getApplication()).getNextStartedService();
        return Robolectric.buildService(KeepAliveService.class, intent).create()
            .startCommand(0, 1).get();
    }

    /** Posts one call to a KaspaChatNative method; returns its callback id. */
    static String send(MainActivity a, String method, JSObject options) {
        String id = String.valueOf(++callbacks);
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", id);
        message.put("pluginId", "KaspaChatNative");
        message.put("methodName", method);
        message.put("options", options);
        MessageHandler bridge = (MessageHandler)
            shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(message.toString());
        return id;
    }

    /** Calls a method and waits for its answer: {success, data} or {success, error}. */
    static JSONObject call(MainActivity a, String method, JSObject options) throws Exception {
        return answer(send(a, method, options));
    }

    /** Adds a listener for an event; its events come back as answers to the returned id. */
    static String listen(MainActivity a, String event) throws Exception {
        String id = send(a, "addListener", new JSObject().put("eventName", event));
        // Plugin calls run in order on the bridge's thread: once this runs, the listener is added.
        CountDownLatch added = new CountDownLatch(1);
        a.getBridge().execute(added::countDown);
        added.await(10, TimeUnit.SECONDS);
        return id;
    }

    /** The next answer the bridge sends the web layer for this callback id. */
    static JSONObject answer(String id) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : WebShadows.Page.scripts) {
                if (!script.startsWith(ANSWER)) continue;
                JSONObject answer = new JSONObject(
                    script.substring(ANSWER.length(), script.length() - 1));
                if (id.equals(answer.getString("callbackId"))) {
                    WebShadows.Page.scripts.remove(script);
                    return answer;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no answer for callback " + id);
    }
}
