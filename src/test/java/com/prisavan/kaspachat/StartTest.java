package com.prisavan.kaspachat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launchesWithThePluginAndThePrivateWebView() throws Exception {
        MainActivity a = WebLayer.launch();
        assertNotNull(a.getBridge().getPlugin("KaspaChatNative"));
        WebView webView = a.getBridge().getWebView();
        assertTrue(webView instanceof PrivateWebView);
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // The page is read from the app's assets, and only its containing an <html tag is checked.
        String page = new String(a.getAssets().open("public/index.html").readAllBytes(),
            StandardCharsets.UTF_8);
        assertTrue(page.contains("<html"));
    }
}
