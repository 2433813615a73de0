/*
 * Drives the app's WebViewClient directly with GET requests built the way the WebView builds them,
 * to check how an opened file is served over HTTP. The test first launches the app with a shared
 * file and waits for the fileOpened event, which supplies the path the file is served on. It then
 * requests the whole file, inclusive byte ranges, a range clamped at the end, an open-ended range
 * and a range past the end. It also checks that an unknown token under the plugin's route gets
 * 404, and that any other path falls through to Capacitor's own server.
 */
package com.brinovo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileServingTest {
    /** A GET from the page, as the WebView hands it to its client. */
    private static WebResourceRequest get(String path, String range) {
        Map<String, String> headers = new HashMap<>();
        // A null range adds no header, which makes a plain whole-file request; a given range is
        // stored under the lower-case name "range".
        if (range != null) headers.put("range", range);
        Uri url = Uri.parse("https://localhost" + path);
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return headers; }
        };
    }

    private static byte[] body(WebResourceResponse response) throws Exception {
        // Reads the whole body and closes the stream, so each response is consumed once.
        try (InputStream in = response.getData()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void servesTheFileWholeOrByRangeAndPassesOtherPathsToCapacitor() throws Exception {
        // Ten bytes keep the range arithmetic easy to check: valid indices are 0 to 9.
        byte[] bytes = OtherApp.bytes(10);
        Page page = Page.launch(new Intent(Intent.ACTION_SEND)
                .putExtra(Intent.EXTRA_STREAM, OtherApp.share("cloud.ply", bytes)));
        page.listen("IncomingFiles", "fileOpened");
        String url = page.event("fileOpened", 5000).getString("url");
        WebViewClient client = shadowOf(page.webView).getWebViewClient();

        WebResourceResponse whole = client.shouldInterceptRequest(page.webView, get(url, null));
        assertEquals(200, whole.getStatusCode());
        assertEquals("10", whole.getResponseHeaders().get("Content-Length"));
        assertArrayEquals(bytes, body(whole));

        // Both ends of "bytes=2-5" are inclusive, so four bytes come back, indices 2 to 5;
        // copyOfRange's end is exclusive, hence 6.
        WebResourceResponse part = client.shouldInterceptRequest(page.webView, get(url, "bytes=2-5"));
        assertEquals(206, part.getStatusCode());
        assertEquals("bytes 2-5/10", part.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 2, 6), body(part));

        // An end past the file is cut to the last byte: 8-100 on ten bytes becomes 8-9/10, two
        // bytes.
        WebResourceResponse clamped = client.shouldInterceptRequest(page.webView, get(url, "bytes=8-100"));
        assertEquals("bytes 8-9/10", clamped.getResponseHeaders().get("Content-Range"));
        assertArrayEquals(Arrays.copyOfRange(bytes, 8, 10), body(clamped));
        // An open-ended "bytes=7-" runs to the end of the file: indices 7, 8 and 9.
        assertArrayEquals(Arrays.copyOfRange(bytes, 7, 10), body(client.shouldInterceptRequest(page.webView, get(url, "bytes=7-"))));

        WebResourceResponse past = client.shouldInterceptRequest(page.webView, get(url, "bytes=10-"));
        assertEquals(416, past.getStatusCode());
        assertEquals("bytes */10", past.getResponseHeaders().get("Content-Range"));

        // A token that was never issued under the plugin's route gets 404 rather than being passed
        // on to Capacitor.
        assertEquals(404, client.shouldInterceptRequest(page.webView, get(IncomingFilesPlugin.ROUTE + "unknown", null)).getStatusCode());

        // Capacitor's own server answers every other path, here its route for local files.
        File local = Files.createTempFile("local", ".txt").toFile();
        Files.write(local.toPath(), bytes);
        // The absolute path follows the prefix directly; the body must equal the bytes written to
        // the temp file.
        WebResourceResponse other = client.shouldInterceptRequest(page.webView, get("/_capacitor_file_" + local.getAbsolutePath(), null));
        assertArrayEquals(bytes, body(other));
    }
}
