/*
 * Intercepts WebView requests whose path begins with the plugin's file route and answers them from
 * the file mapped to the trailing token. Every other request goes to the Capacitor bridge's own
 * handling. A Range header of the form bytes=N- or bytes=N-M gets a 206 with that slice, and any
 * other request gets the whole file as a 200. Bodies stream through positioned reads, so a file is
 * never loaded into memory whole.
 */
package com.brinovo.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves registered files to the page under the file route, answering a
 * single byte range when one is requested.
 */
class FileServingWebViewClient extends BridgeWebViewClient {
    private static final String TAG = "FileServing";

    /**
     * Matches only one range with an explicit start. A header such as bytes=-500, or a list of
     * ranges, fails matches() and the whole file is sent.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /**
     * Kept to reach the app context's ContentResolver when a file is served.
     */
    private final Bridge bridge;

    FileServingWebViewClient(Bridge bridge) {
        super(bridge);
        this.bridge = bridge;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String path = request.getUrl().getPath();
        // A null path or any path outside the route is passed on unchanged, so the page's own
        // assets load as usual.
        if (path == null || !path.startsWith(IncomingFilesPlugin.ROUTE)) {
            return super.shouldInterceptRequest(view, request);
        }
        // The rest of the path after the route is the token, so a path of ROUTE + "abc" yields
        // "abc".
        return serve(request, path.substring(IncomingFilesPlugin.ROUTE.length()));
    }

    private WebResourceResponse serve(WebResourceRequest request, String token) {
        Uri uri = IncomingFilesPlugin.fileFor(token);
        Log.d(TAG, "serve " + token + " range=" + header(request, "Range") + " uri=" + uri);
        // Tokens not in the map get a 404, including tokens from an earlier process, since the map
        // is held only in memory.
        if (uri == null) {
            return status(404, "Not Found");
        }
        ParcelFileDescriptor pfd = null;
        try {
            ContentResolver cr = bridge.getContext().getContentResolver();
            pfd = cr.openFileDescriptor(uri, "r");
            if (pfd == null) return status(404, "Not Found");

            // end is inclusive, so without a Range header the span runs from 0 through total - 1.
            long total = pfd.getStatSize();
            long start = 0;
            long end = total - 1;
            boolean partial = false;
            Map<String, String> headers = new HashMap<>();
            headers.put("Accept-Ranges", "bytes");
            headers.put("Cache-Control", "no-store");

            Matcher m = RANGE.matcher(header(request, "Range"));
            if (m.matches()) {
                partial = true;
                start = Long.parseLong(m.group(1));
                if (!m.group(2).isEmpty()) {
                    // Clamped so a range past the end still works: with total 1000, bytes=100-5000
                    // gives 100-999 and a length of 900.
                    end = Math.min(Long.parseLong(m.group(2)), end);
                }
                // With total 1000, bytes=1000- or bytes=500-400 lands here. The descriptor is
                // closed because no stream will own it.
                if (start > end || start >= total) {
                    pfd.close();
                    headers.put("Content-Range", "bytes */" + total);
                    return new WebResourceResponse("text/plain", null, 416, "Range Not Satisfiable", headers, empty());
                }
            }
            long length = end - start + 1;

            if (partial) {
                headers.put("Content-Range", "bytes " + start + "-" + end + "/" + total);
            }
            headers.put("Content-Length", Long.toString(length));
            // The stream takes over the descriptor and closes it when the WebView closes the body,
            // so on success it is not closed here.
            InputStream body = new RandomAccess.Stream(pfd, start, length);
            return partial
                    ? new WebResourceResponse("application/octet-stream", null, 206, "Partial Content", headers, body)
                    : new WebResourceResponse("application/octet-stream", null, 200, "OK", headers, body);
        } catch (Exception e) {
            Log.w(TAG, "serve failed " + uri, e);
            // This method closes the descriptor itself only on failure, because no stream was
            // handed out.
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (IOException ignored) {
                }
            }
            return status(500, "Internal Server Error");
        }
    }

    /**
     * Case-insensitive header lookup that returns "" rather than null when the header is absent,
     * so the Range matcher always gets a string and simply fails to match.
     */
    private static String header(WebResourceRequest request, String name) {
        for (Map.Entry<String, String> e : request.getRequestHeaders().entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return "";
    }

    private static WebResourceResponse status(int code, String reason) {
        // Error responses carry no headers and an empty body.
        return new WebResourceResponse("text/plain", null, code, reason, new HashMap<>(), empty());
    }

    private static InputStream empty() {
        return new ByteArrayInputStream(new byte[0]);
    }
}
