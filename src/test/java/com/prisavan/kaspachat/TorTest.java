/*
 * Checks torStart and torFetch against a local HTTP server on 127.0.0.1. Tor starts once per
 * process, so the methods run in name order: "startIs..." sorts before both "torFetch..." names
 * because 's' comes before 't', so the failed start happens before any test has started tor. The
 * later tests call torStart again and pass the port it returns to torFetch.
 */
package com.prisavan.kaspachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

// tor starts once per process: the start test, with its failure, runs first.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@RunWith(RobolectricTestRunner.class)
public class TorTest {
    @Test
    public void startIsTriedAgainAfterAFailureAndThenGivesOnePort() throws Exception {
        MainActivity a = WebLayer.launch();
        // A file where tor's directory goes makes the start fail.
        File dir = new File(a.getFilesDir(), "tor");
        // createNewFile returns true only if nothing named tor existed, so the failure below comes
        // from this file.
        assertTrue(dir.createNewFile());
        JSONObject failed = WebLayer.call(a, "torStart", new JSObject());
        assertFalse(failed.getBoolean("success"));
        assertTrue(failed.getJSONObject("error").getString("message")
            .startsWith("cannot make the cache directory"));

        // With the file gone the same call must now succeed, so a failed start is not remembered.
        assertTrue(dir.delete());
        int port = torStart(a);
        assertTrue(port > 0);
        assertEquals(port, torStart(a));
    }

    @Test
    public void torFetchMakesRequestsThroughTheSocksPort() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body echoes the method, path, X-Claim value and request body, separated by
            // spaces, so a GET without a body gives "GET /one claim " with a trailing space.
            byte[] body = (exchange.getRequestMethod() + " " + path + " "
                + exchange.getRequestHeaders().getFirst("X-Claim") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-Page", path);
            // /missing answers 404, so the test can check that a non-2xx status still arrives as a
            // successful torFetch.
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            MainActivity a = WebLayer.launch();
            int port = torStart(a);
            String site = "http://127.0.0.1:" + server.getAddress().getPort();

            JSONObject one = fetch(a, port, site + "/one", "GET", null);
            assertEquals(200, one.getInt("status"));
            // The server sends X-Page, yet the answer is looked up as x-page, so header names come
            // back in lower case.
            assertEquals("/one", one.getJSONObject("headers").getString("x-page"));
            assertEquals("GET /one claim ", one.getString("body"));
            assertEquals("POST /two claim posted",
                fetch(a, port, site + "/two", "POST", "posted").getString("body"));
            JSONObject missing = fetch(a, port, site + "/missing", "GET", null);
            assertEquals(404, missing.getInt("status"));
            assertEquals("GET /missing claim ", missing.getString("body"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void torFetchRejectsARequestThatCannotConnect() throws Exception {
        int closed;
        // The port was free when bound, and nothing listens on it once the socket closes, so
        // connecting to it should fail.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        MainActivity a = WebLayer.launch();
        JSObject request = new JSObject().put("port", torStart(a))
            .put("url", "http://127.0.0.1:" + closed + "/");
        JSONObject answer = WebLayer.call(a, "torFetch", request);
        assertFalse(answer.getBoolean("success"));
        assertTrue(answer.getJSONObject("error").getString("message")
            .startsWith("Tor request failed: "));
    }

    private static int torStart(MainActivity a) throws Exception {
        return WebLayer.call(a, "torStart", new JSObject()).getJSONObject("data").getInt("port");
    }

    private static JSONObject fetch(MainActivity a, int port, String url, String method,
            String body) throws Exception {
        JSObject request = new JSObject().put("port", port).put("url", url).put("method", method)
            .put("headers", new JSObject().put("X-Claim", "claim"));
        // A body is sent only when it is non-null, while X-Claim: claim goes on every request,
        // which the echoed bodies expect.
        if (body != null) request.put("body", body);
        JSONObject answer = WebLayer.call(a, "torFetch", request);
        // The whole answer is the assertion message, so a failure shows the bridge's error.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }
}
