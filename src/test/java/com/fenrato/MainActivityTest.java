/*
 * Checks the activity end to end: launching MainActivity loads the local server's root URL into
 * its WebView, a real HTTP fetch of that URL returns a filled HTML page, and destroying the
 * activity closes the listening port.
 */
package com.fenrato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchServesAssetsAndShowsThem() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView webView = (WebView) shadowOf(controller.get()).getContentView();
        assertEquals("http://127.0.0.1:18082/", shadowOf(webView).getLastLoadedUrl());

        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18082/").openConnection();
        String page;
        try (InputStream in = connection.getInputStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // (?s) lets .* span newlines, and the yyyy-mm-dd hh:mm:ss pattern requires a rendered
        // timestamp somewhere after the opening html tag.
        assertTrue(page, page.matches("(?s)<html>.*\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
        assertFalse(page.contains("~%"));

        controller.destroy();
        try {
            // Connecting after destroy must be refused, so a ConnectException is the passing
            // outcome, while a successful connect falls through to the AssertionError.
            new Socket("127.0.0.1", 18082).close();
            throw new AssertionError("server still up after onDestroy");
        } catch (ConnectException expected) {
        }
    }
}
