/*
 * Turns files shared or viewed into the app, or chosen in the system document picker, into tokens
 * the page can read. Each source is stored under a random UUID token in a static map. The token
 * maps to the source URI when it is a plain on-disk file, or else to a copy in the cache's
 * incoming directory. The matching WebView client serves ROUTE + token, and read() returns base64
 * slices. Registration runs on one background thread, so the cleanup queued at load finishes
 * before any new copy is written, while reads run on a separate pool.
 */
package com.brinovo.app;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.util.Base64;
import android.util.Log;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Accepts files shared into the app from other apps, and point clouds the
 * user picks by hand.
 *
 * Sharing or opening a file fires the `fileOpened` event with payload
 * `{ token, url, name, size }`.
 */
@CapacitorPlugin(name = "IncomingFiles")
public class IncomingFilesPlugin extends Plugin {
    private static final String TAG = "IncomingFiles";
    /**
     * Extra put on a handled Intent, so a second handle() of the same Intent object does nothing;
     * load() may see the launch intent again.
     */
    private static final String HANDLED = "com.brinovo.app.INTENT_HANDLED";
    /**
     * Shared with FileServingWebViewClient, which strips this prefix to get the token. The url in
     * every payload is this route plus the token.
     */
    static final String ROUTE = "/_brinovo_file_/";

    // What one `read` call may hand to JavaScript.
    private static final int MAX_READ = 16 * 1024 * 1024;

    // Token -> URI the file is read from; entries are never removed.
    private static final Map<String, Uri> FILES = new ConcurrentHashMap<>();

    // Tokens of picked files whose read permission was persisted.
    private static final Set<String> DURABLE = ConcurrentHashMap.newKeySet();

    /**
     * Single thread, so registrations and the startup cleanup run one after another in submission
     * order.
     */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    // Runs read() calls, at most four at a time.
    private final ExecutorService readers = Executors.newFixedThreadPool(4);

    /**
     * Static so the WebView client can resolve tokens without a plugin instance.
     */
    static Uri fileFor(String token) {
        return FILES.get(token);
    }

    /**
     * Copies have a file scheme, so only a content URI from pick() whose permission was persisted
     * counts.
     */
    static boolean isDurable(String token) {
        Uri uri = FILES.get(token);
        return uri != null && DURABLE.contains(token) && "content".equals(uri.getScheme());
    }

    @Override
    public void load() {
        // Replaces the bridge's client so that requests under ROUTE reach this plugin's files.
        bridge.setWebViewClient(new FileServingWebViewClient(bridge));
        // Clear copies left from earlier sessions.
        io.execute(() -> deleteRecursively(incomingDir()));
        // Handles the launch intent after the cleanup is queued, so a copy made for it is not
        // deleted.
        handle(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        // A share sent to an already running activity arrives here instead of through the launch
        // intent.
        handle(intent);
    }

    /** The next activity loads a new plugin with its own threads; queued work still finishes. */
    @Override
    protected void handleOnDestroy() {
        io.shutdown();
        readers.shutdown();
    }

    /**
     * One bounded stretch of a shared file, base64'd for the JavaScript
     * bridge.
     */
    @PluginMethod
    public void read(PluginCall call) {
        String token = call.getString("token");
        long start = CallArgs.number(call, "start", 0);
        long end = CallArgs.number(call, "end", 0);
        Uri uri = token == null ? null : FILES.get(token);
        // end is exclusive, so the byte count is end - start, capped at MAX_READ: start 0 with end
        // 16777216 is the largest span allowed. A missing start or end falls back to 0, so both
        // missing gives an empty read.
        if (uri == null || end < start || end - start > MAX_READ) {
            call.reject("bad read request", "bad_request");
            return;
        }
        readers.execute(() -> {
            try {
                // The span fits an int because the check above limits it to MAX_READ.
                byte[] bytes = new byte[(int) (end - start)];
                int read;
                try (ParcelFileDescriptor pfd = getContext().getContentResolver().openFileDescriptor(uri, "r")) {
                    if (pfd == null) throw new IllegalStateException("cannot open " + uri);
                    // Near the end of the file fewer bytes may come back, so only the first read
                    // bytes are encoded.
                    read = RandomAccess.readAt(pfd.getFileDescriptor(), start, bytes, 0, bytes.length);
                }
                JSObject out = new JSObject();
                out.put("data", Base64.encodeToString(bytes, 0, read, Base64.NO_WRAP));
                call.resolve(out);
            } catch (Exception e) {
                Log.w(TAG, "read failed " + uri, e);
                call.reject("read failed: " + e.getMessage(), "read_failed", e);
            }
        });
    }

    /** Hand-picked instead of shared. Persists read access when the provider allows it. */
    @PluginMethod
    public void pick(PluginCall call) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        startActivityForResult(call, intent, "picked");
    }

    @ActivityCallback
    private void picked(PluginCall call, ActivityResult result) {
        Intent intent = result.getData();
        // A cancelled or empty result resolves with cancelled: true instead of rejecting.
        if (result.getResultCode() != Activity.RESULT_OK || intent == null || intent.getData() == null) {
            JSObject out = new JSObject();
            out.put("cancelled", true);
            call.resolve(out);
            return;
        }
        Uri uri = intent.getData();
        boolean durable = true;
        try {
            // Throws SecurityException when the provider offers no persistable grant. The file is
            // then still registered, just not marked durable.
            getContext().getContentResolver().takePersistableUriPermission(
                    uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException e) {
            Log.i(TAG, "no persistable permission for " + uri);
            durable = false;
        }
        final boolean persisted = durable;
        io.execute(() -> {
            try {
                JSObject out = register(uri);
                // Copied files can be added here too, but isDurable still rejects them by their
                // file scheme.
                if (persisted) DURABLE.add(out.getString("token"));
                call.resolve(out);
            } catch (Exception e) {
                Log.w(TAG, "could not read " + uri, e);
                call.reject("Could not read the file", "unreadable", e);
            }
        });
    }

    private void handle(Intent intent) {
        if (intent == null || intent.getBooleanExtra(HANDLED, false)) return;
        Uri uri = null;
        // VIEW carries the URI as data and SEND carries it in the EXTRA_STREAM extra. Other
        // actions are ignored.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            uri = streamExtra(intent);
        }
        if (uri == null) return;
        String scheme = uri.getScheme();
        if (!"content".equals(scheme) && !"file".equals(scheme)) return;
        // File URIs that resolve into the app's own data directories are refused, so those private
        // files are never registered from a file URI.
        if ("file".equals(scheme) && inAppDataDir(uri)) return;
        // Marked before the work is queued, so a repeat call for the same Intent returns at the
        // first check.
        intent.putExtra(HANDLED, true);

        final Uri source = uri;
        io.execute(() -> {
            try {
                JSObject out = register(source);
                // Retained until a listener consumes it, so an event from launch is not lost
                // before the page subscribes.
                notifyListeners("fileOpened", out, true);
            } catch (Exception e) {
                Log.w(TAG, "could not read " + source, e);
                JSObject err = new JSObject();
                err.put("name", displayName(getContext().getContentResolver(), source));
                err.put("message", e.getMessage());
                // The failure payload carries the display name and the exception message.
                notifyListeners("fileFailed", err, true);
            }
        });
    }

    private JSObject register(Uri uri) throws Exception {
        ContentResolver cr = getContext().getContentResolver();
        String name = displayName(cr, uri);
        // A result of -1 means the file cannot be read in place and must be copied.
        long size = seekableSize(cr, uri);
        String token = UUID.randomUUID().toString();
        if (size < 0) {
            // `fileCopying` fires only when the file cannot be read in place.
            JSObject copying = new JSObject();
            copying.put("name", name);
            notifyListeners("fileCopying", copying);

            // The copy goes to cache/incoming/<token>, and the token then maps to that file URI
            // instead of the source.
            File file = new File(incomingDir(), token);
            size = copy(cr, uri, file);
            uri = Uri.fromFile(file);
        }
        FILES.put(token, uri);

        JSObject out = new JSObject();
        out.put("token", token);
        // url points at the route the WebView client serves.
        out.put("url", ROUTE + token);
        out.put("name", name);
        out.put("size", size);
        return out;
    }

    /** Whether a file URI resolves into this app's own data directories. */
    private boolean inAppDataDir(Uri uri) {
        String path = uri.getPath();
        // A missing path, or a failure to canonicalize, counts as inside, so such URIs are
        // refused.
        if (path == null) return true;
        try {
            // Canonical paths resolve .. and symbolic links before the comparison.
            String target = new File(path).getCanonicalPath();
            // deviceProtectedDataDir exists only from API 24.
            String[] dirs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? new String[]{getContext().getApplicationInfo().dataDir,
                            getContext().getApplicationInfo().deviceProtectedDataDir}
                    : new String[]{getContext().getApplicationInfo().dataDir};
            for (String dir : dirs) {
                if (dir == null) continue;
                String base = new File(dir).getCanonicalPath();
                // Appending the separator stops a sibling from matching: /a/app covers /a/app/x
                // but not /a/appx.
                if (target.equals(base) || target.startsWith(base + File.separator)) return true;
            }
            return false;
        } catch (IOException e) {
            return true;
        }
    }

    @SuppressWarnings("deprecation")
    private static Uri streamExtra(Intent intent) {
        // API 33 adds the typed overload, and older versions use the untyped one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        }
        return intent.getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /**
     * Falls back to the URI's last path segment, then to "point-cloud", when the provider gives no
     * name or the query throws.
     */
    static String displayName(ContentResolver cr, Uri uri) {
        try (Cursor cursor = cr.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getString(0);
            }
        } catch (Exception ignored) {
        }
        String segment = uri.getLastPathSegment();
        return segment != null ? segment : "point-cloud";
    }

    /**
     * The file's length if it can be read in place (a regular file under a
     * storage or data path), else -1 so that it is copied first.
     */
    private static long seekableSize(ContentResolver cr, Uri uri) {
        try (ParcelFileDescriptor pfd = cr.openFileDescriptor(uri, "r")) {
            // A null descriptor or any exception sends the file to be copied.
            if (pfd == null) return -1;
            long size = pfd.getStatSize();
            // Requires both a known size and a regular file at a storage or data path.
            boolean inPlace = size >= 0 && RandomAccess.isPlainFile(pfd);
            Log.i(TAG, uri + " → " + RandomAccess.target(pfd) + " size=" + size
                    + (inPlace ? " (read in place)" : " (copying first)"));
            return inPlace ? size : -1;
        } catch (Exception e) {
            Log.i(TAG, uri + ": no descriptor (" + e.getMessage() + "), copying first");
            return -1;
        }
    }

    /**
     * Creates the parent directory if needed and returns the bytes written, which register uses as
     * the size.
     */
    static long copy(ContentResolver cr, Uri uri, File into) throws Exception {
        File dir = into.getParentFile();
        if (dir != null && !dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("cannot create " + dir);
        }
        try (InputStream in = cr.openInputStream(uri);
             OutputStream out = new FileOutputStream(into)) {
            if (in == null) throw new IllegalStateException("no stream for " + uri);
            byte[] buf = new byte[1024 * 1024];
            long total = 0;
            // Reads 1 MiB chunks until read returns 0 or -1.
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                total += n;
            }
            return total;
        }
    }

    private File incomingDir() {
        // Lives under the cache directory and is cleared at each load.
        return new File(getContext().getCacheDir(), "incoming");
    }

    private static void deleteRecursively(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there and
        // delete() runs.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteRecursively(child);
        file.delete();
    }
}
