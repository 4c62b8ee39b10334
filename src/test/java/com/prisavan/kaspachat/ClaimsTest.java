/*
 * Drives the claim methods through WebLayer, which posts bridge messages and waits for the answers
 * written back to the page. The prove helper keeps a fixed order: it adds the zkClaim listener,
 * sends proveClaim, starts KeepAliveService by hand from the intent the app sent, and only then
 * awaits the event. Each proof must leave zk/<id>.rcpt under the files directory, starting with
 * its 800 input bytes.
 */
package com.prisavan.kaspachat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ClaimsTest {
    @Test
    public void proveClaimStoresEachReceiptAndSendsTheEvent() throws Exception {
        MainActivity a = WebLayer.launch();
        String events = WebLayer.listen(a, "zkClaim");
        byte[] first = prove(a, events, "first", "01");
        byte[] second = prove(a, events, "second", "ff");
        // Inputs of 0x01 and 0xff bytes give receipts whose first 800 bytes already differ, so
        // this checks that the second proof wrote its own receipt.
        assertFalse(Arrays.equals(first, second));
    }

    @Test
    public void readClaimGivesTheReceiptAsLowercaseHex() throws Exception {
        MainActivity a = WebLayer.launch();
        byte[] receipt = prove(a, WebLayer.listen(a, "zkClaim"), "read", "ab");
        JSONObject read = WebLayer.call(a, "readClaim", new JSObject().put("id", "read"));
        StringBuilder hex = new StringBuilder();
        // %02x gives two lowercase digits per byte, even for negative bytes: 0xab is held as -85
        // and prints as "ab".
        for (byte b : receipt) hex.append(String.format("%02x", b));
        assertEquals(hex.toString(), read.getJSONObject("data").getString("receipt"));
    }

    @Test
    public void dropClaimDeletesTheReceiptAndMayBeRepeated() throws Exception {
        MainActivity a = WebLayer.launch();
        prove(a, WebLayer.listen(a, "zkClaim"), "drop", "02");
        assertTrue(WebLayer.call(a, "dropClaim", new JSObject().put("id", "drop")).getBoolean("success"));
        assertFalse(new File(a.getFilesDir(), "zk/drop.rcpt").exists());
        // A second drop of the now missing receipt must still succeed.
        assertTrue(WebLayer.call(a, "dropClaim", new JSObject().put("id", "drop")).getBoolean("success"));
    }

    @Test
    public void badIdsAndInputsAreRejected() throws Exception {
        MainActivity a = WebLayer.launch();
        String required = "id and a 800-byte input (hex) are required";
        assertEquals(required, error(a, "proveClaim",
            new JSObject().put("id", "../x").put("input", "00".repeat(800))));
        // 799 repeated "00" pairs are 799 bytes, one short of the 800 needed.
        assertEquals(required, error(a, "proveClaim",
            new JSObject().put("id", "x").put("input", "00".repeat(799))));
        assertEquals("no such claim", error(a, "readClaim", new JSObject().put("id", "missing")));
        // An id with a path part gets the same answer as an unknown id.
        assertEquals("no such claim", error(a, "readClaim", new JSObject().put("id", "../x")));
    }

    /** Proves a claim whose input repeats one byte; returns the stored receipt. */
    private static byte[] prove(MainActivity a, String events, String id, String hexByte)
            throws Exception {
        // Repeating a two-digit hex byte 800 times gives 1600 hex characters, which is 800 bytes.
        JSObject claim = new JSObject().put("id", id).put("input", hexByte.repeat(800));
        assertTrue(WebLayer.call(a, "proveClaim", claim).getBoolean("success"));
        WebLayer.startService(a);
        JSONObject event = WebLayer.answer(events).getJSONObject("data");
        assertEquals(id, event.getString("id"));
        assertTrue(event.getBoolean("ok"));
        File receipt = new File(a.getFilesDir(), "zk/" + id + ".rcpt");
        assertEquals(receipt.getPath(), event.getString("path"));
        byte[] data = Files.readAllBytes(receipt.toPath());
        byte[] input = new byte[800];
        // parseInt("ff", 16) is 255, which the cast turns into byte -1, the 0xff the receipt
        // should hold.
        Arrays.fill(input, (byte) Integer.parseInt(hexByte, 16));
        // Only the first 800 bytes are compared, so the receipt may run longer than the input.
        assertArrayEquals(input, Arrays.copyOf(data, 800));
        return data;
    }

    /**
     * Expects the call to fail and returns its error message.
     */
    private static String error(MainActivity a, String method, JSObject options) throws Exception {
        JSONObject answer = WebLayer.call(a, method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }
}
