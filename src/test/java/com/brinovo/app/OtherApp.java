/*
 * Provides a content provider that plays another app sharing files by name. share registers the
 * provider with Robolectric under a fixed authority, writes the bytes to a temp file, maps the
 * name to it and returns the matching content: URI. query reports the URI's last path segment as
 * the display name for any URI. openFile opens only names present in the map, read-only, and
 * throws for the rest. The write operations change nothing.
 */
package com.brinovo.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Another app's content provider, which shares files by name; a name it lacks cannot be opened. */
public class OtherApp extends ContentProvider {
    /**
     * Tests also build URIs under this authority for names that were never shared, to get
     * unreadable files.
     */
    static final String AUTHORITY = "com.example.other.files";
    /**
     * Keyed by the URI's last path segment; the map belongs to the instance that share sets up.
     */
    private final Map<String, File> files = new HashMap<>();

    /** Registers the provider and one file in it; returns the file's content: URI. */
    static Uri share(String name, byte[] bytes) throws IOException {
        OtherApp provider = Robolectric.setupContentProvider(OtherApp.class, AUTHORITY);
        File file = Files.createTempFile("shared", ".bin").toFile();
        // The temp file is removed when the JVM exits.
        file.deleteOnExit();
        Files.write(file.toPath(), bytes);
        provider.files.put(name, file);
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    static byte[] bytes(int length) {
        byte[] bytes = new byte[length];
        // Each byte is i * 31 + 7 cut to eight bits, for example 7, 38, 69 for i = 0, 1, 2, and 30
        // for i = 9 (286 - 256). Since 31 is odd the pattern repeats only every 256 bytes, so a
        // slice taken at the wrong offset does not match.
        for (int i = 0; i < length; i++) bytes[i] = (byte) (i * 31 + 7);
        return bytes;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // Only DISPLAY_NAME is given, with no size column, and a row is returned even for unshared
        // names.
        MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
        cursor.addRow(new Object[]{uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File file = files.get(uri.getLastPathSegment());
        // The exception text names the file, which the fileFailed message is expected to contain.
        if (file == null) throw new FileNotFoundException("no such file: " + uri.getLastPathSegment());
        // Opened read-only whatever mode is asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
