package com.fenrato.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WebServerTest {
    private WebServer server;

    @Before
    public void start() throws Exception {
        server = new WebServer(RuntimeEnvironment.getApplication().getAssets());
        server.start();
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Only prepares the connection; nothing is sent until a response accessor such as
     * getContentType or getResponseCode is called.
     */
    private static HttpURLConnection request(String method, String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:18082" + path).openConnection();
        connection.setRequestMethod(method);
        return connection;
    }

    private static byte[] body(HttpURLConnection connection) throws Exception {
        // getInputStream throws for status 400 and above, so error bodies are read from
        // getErrorStream instead.
        try (InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            return in.readAllBytes();
        }
    }

    private static String text(HttpURLConnection connection) throws Exception {
        return new String(body(connection), StandardCharsets.UTF_8);
    }

    @Test
    public void servesFilesWithTheMimeTypeOfTheirExtension() throws Exception {
        HttpURLConnection index = request("GET", "/");
        assertEquals("text/html", index.getContentType());
        assertTrue(text(index).startsWith("<html>"));

        HttpURLConnection json = request("GET", "/t.json");
        assertEquals("application/json", json.getContentType());
        assertEquals("{\"a\": 1}\n", text(json));

        HttpURLConnection mp3 = request("GET", "/t.mp3");
        assertEquals("audio/mpeg", mp3.getContentType());
        try (InputStream asset = RuntimeEnvironment.getApplication().getAssets().open("t.mp3")) {
            // The mp3 body must match the asset byte for byte, so binary files have to pass
            // through unaltered.
            assertArrayEquals(asset.readAllBytes(), body(mp3));
        }
    }

    @Test
    public void fillsTemplateTags() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // a zone where it is 15:00 or later now, so that a 12-hour clock shows
        int offset = (15 - LocalTime.now(ZoneOffset.UTC).getHour() + 24) % 24;
        // Example: at 09 UTC the offset is (15-9+24)%24 = 6, giving GMT+6 and a local hour of 15;
        // at 20 UTC it is 19, which maps to GMT-5, again giving 15.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", offset > 12 ? offset - 24 : offset)));
        try {
            String[] lines = text(request("GET", "/t.html")).split("\n");
            assertEquals("5060 1830", lines[0]);
            assertEquals("1830||", lines[1]);
            // Accepting hour 15 or 16 covers the hour turning over between setting the zone and
            // rendering the page.
            assertTrue(lines[2], lines[2].matches("\\d{4}-\\d\\d-\\d\\d 1[56]:\\d\\d:\\d\\d"));
        } finally {
            // Restoring the default zone keeps the shifted clock from leaking into later tests in
            // the same JVM.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void answersSorryPages() throws Exception {
        // POST gets a sorry page, and the path %3Cb%3E comes back decoded to <b> and then
        // HTML-escaped.
        assertEquals("<!DOCTYPE html><html><body>Sorry, Can't Found /&lt;b&gt; !</body></html>\n",
                text(request("POST", "/%3Cb%3E")));
        assertEquals("<!DOCTYPE html><html><body>Sorry, Can't Found file !</body></html>\n",
                text(request("GET", "/none.css")));
    }
}
