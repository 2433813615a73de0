/*
 * Exercises the IncomingFiles plugin through the bridge, as the page would. Files arrive by a
 * launch intent, a later new intent or the document picker, and the test follows the events the
 * plugin sends: fileCopying, then fileOpened or fileFailed. It checks that each intent is handled
 * once and that the copy lives under the cache directory. It also checks that files in the app's
 * own data directory are refused without any message. The read method is tested for half-open
 * ranges, clamping and rejected requests, and pick for a chosen file, a cancel and an unreadable
 * choice.
 */
package com.brinovo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IncomingFilesTest {
    /**
     * Milliseconds to wait for an event or a call's answer; the shorter waits that expect nothing
     * use 500 or 1000.
     */
    private static final long WAIT = 5000;

    private static Intent send(Uri uri) {
        return new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, uri);
    }

    /**
     * Asks read for the half-open range [start, end) of the copy named by the token and decodes
     * the base64 in data.data.
     */
    private static byte[] read(Page page, String token, long start, long end) throws Exception {
        JSONObject answer = page.result(page.call("IncomingFiles", "read",
                new JSONObject().put("token", token).put("start", start).put("end", end)), WAIT);
        // The whole answer is the failure message, so a rejected read shows its error code.
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return Base64.decode(answer.getJSONObject("data").getString("data"), Base64.DEFAULT);
    }

    @Test
    public void sharedFileAtLaunchIsCopiedOpenedOnceAndReadFromTheCopy() throws Exception {
        // 3000 bytes, so the size in fileOpened and the full read can be checked against it.
        byte[] bytes = OtherApp.bytes(3000);
        Page page = Page.launch(send(OtherApp.share("scan.ply", bytes)));
        page.listen("IncomingFiles", "fileOpened");

        JSONObject opened = page.event("fileOpened", WAIT);
        String token = opened.getString("token");
        // The served url is the plugin's route followed by the token.
        assertEquals(IncomingFilesPlugin.ROUTE + token, opened.getString("url"));
        assertEquals("scan.ply", opened.getString("name"));
        assertEquals(3000, opened.getLong("size"));
        // The launch intent reaches the plugin twice (load and onNewIntent); it is handled once.
        assertNull(page.event("fileOpened", 500));

        // The copy is a file: URI at incoming/<token> under the activity's cache directory.
        Uri copy = IncomingFilesPlugin.fileFor(token);
        assertEquals("file", copy.getScheme());
        assertEquals(new File(page.activity.getCacheDir(), "incoming/" + token), new File(copy.getPath()));
        // Reading 0 to 3000 returns every byte that was shared.
        assertArrayEquals(bytes, read(page, token, 0, 3000));
    }

    @Test
    public void newIntentsOpenViewedFilesOnceAndRefuseTheAppsOwnData() throws Exception {
        // ACTION_MAIN carries no file, so every file in this test arrives through newIntent.
        Page page = Page.launch(new Intent(Intent.ACTION_MAIN));
        page.listen("IncomingFiles", "fileOpened", "fileCopying", "fileFailed");

        Intent view = new Intent(Intent.ACTION_VIEW, OtherApp.share("room.las", OtherApp.bytes(10)));
        // The same VIEW intent is delivered twice; only one fileOpened may follow.
        page.controller.newIntent(view);
        page.controller.newIntent(view);
        // fileCopying comes first and carries the display name that the provider's query reports.
        assertEquals("room.las", page.event("fileCopying", WAIT).getString("name"));
        assertEquals(10, page.event("fileOpened", WAIT).getLong("size"));
        assertNull(page.event("fileOpened", 500));

        // A file outside the app's data directory, given as a file: URI, is accepted, and its name
        // is the file's own name.
        File outside = Files.createTempFile("outside", ".e57").toFile();
        Files.write(outside.toPath(), OtherApp.bytes(7));
        page.controller.newIntent(send(Uri.fromFile(outside)));
        assertEquals(outside.getName(), page.event("fileCopying", WAIT).getString("name"));
        assertEquals(7, page.event("fileOpened", WAIT).getLong("size"));

        // A file inside the app's data directory, once by its direct path and once by a path that
        // climbs out with ".." and back into shared_prefs.
        File own = new File(page.activity.getApplicationInfo().dataDir, "shared_prefs/secret.xml");
        own.getParentFile().mkdirs();
        Files.write(own.toPath(), OtherApp.bytes(5));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own)));
        page.controller.newIntent(send(Uri.parse("file://" + own.getParent() + "/../" + own.getParentFile().getName() + "/secret.xml")));
        // The predicate accepts any message, so null means the bridge sent nothing at all for
        // either intent.
        assertNull(page.await(m -> true, 1000));
    }

    @Test
    public void unreadableSourceFiresFileFailed() throws Exception {
        // Registers the provider, but only with present.ply, so openFile for missing.ply throws
        // FileNotFoundException.
        OtherApp.share("present.ply", OtherApp.bytes(1));
        Page page = Page.launch(send(Uri.parse("content://" + OtherApp.AUTHORITY + "/missing.ply")));
        page.listen("IncomingFiles", "fileFailed");
        JSONObject failed = page.event("fileFailed", WAIT);
        // The name still comes through, because the provider's query answers any URI with its last
        // path segment.
        assertEquals("missing.ply", failed.getString("name"));
        // The message must mention the file, as the provider's exception text does.
        assertTrue(failed.getString("message"), failed.getString("message").contains("missing.ply"));
    }

    @Test
    public void readReturnsTheStretchAndRejectsBadRequests() throws Exception {
        // 100 bytes; the ranges below are checked against slices of it.
        byte[] bytes = OtherApp.bytes(100);
        Page page = Page.launch(send(OtherApp.share("cloud.ply", bytes)));
        page.listen("IncomingFiles", "fileOpened");
        String token = page.event("fileOpened", WAIT).getString("token");

        // The end is exclusive: 10 to 20 gives ten bytes.
        assertArrayEquals(Arrays.copyOfRange(bytes, 10, 20), read(page, token, 10, 20));
        // An end past the file is cut to its size: 90 to 200 gives the last ten bytes.
        assertArrayEquals(Arrays.copyOfRange(bytes, 90, 100), read(page, token, 90, 200));
        // Equal start and end succeed with an empty result.
        assertEquals(0, read(page, token, 5, 5).length);

        // Each is refused with bad_request: an unknown token, a start after the end, and a span of
        // 16 MiB plus one byte (16 << 20 is 16,777,216).
        JSONObject[] bad = {
            new JSONObject().put("token", "unknown").put("start", 0).put("end", 10),
            new JSONObject().put("token", token).put("start", 20).put("end", 10),
            new JSONObject().put("token", token).put("start", 0).put("end", (16 << 20) + 1),
        };
        for (JSONObject options : bad) {
            JSONObject answer = page.result(page.call("IncomingFiles", "read", options), WAIT);
            assertEquals(options.toString(), "bad_request", answer.getJSONObject("error").getString("code"));
        }
        // A span of exactly 16 MiB is accepted even though the file holds only 100 bytes.
        assertNotNull(read(page, token, 0, 16 << 20));
    }

    /** Calls pick() and gives the document picker's answer; returns what the call resolved or rejected. */
    private static JSONObject pick(Page page, int resultCode, Uri picked) throws Exception {
        // pick takes no options; its answer comes only after the picker's result is delivered.
        String callbackId = page.call("IncomingFiles", "pick", new JSONObject());
        // A one-element array lets the lambda hand out the started intent it finds.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // Runs the app until it starts an activity for a result, meaning the picker was launched.
        page.waitFor(() -> (started[0] = shadowOf(page.activity).getNextStartedActivityForResult()) != null, WAIT);
        ShadowActivity.IntentForResult picker = started[0];
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // A null choice delivers no result intent, as a cancelled picker does.
        shadowOf(page.activity).receiveResult(picker.intent, resultCode, picked == null ? null : new Intent().setData(picked));
        return page.result(callbackId, WAIT);
    }

    @Test
    public void pickResolvesTheFileOrCancelledAndRejectsAnUnreadableOne() throws Exception {
        Page page = Page.launch(new Intent(Intent.ACTION_MAIN));
        // A readable choice resolves with the same token, url, name and size that fileOpened
        // carries.
        JSONObject picked = pick(page, Activity.RESULT_OK, OtherApp.share("picked.ply", OtherApp.bytes(42))).getJSONObject("data");
        assertEquals(IncomingFilesPlugin.ROUTE + picked.getString("token"), picked.getString("url"));
        assertEquals("picked.ply", picked.getString("name"));
        assertEquals(42, picked.getLong("size"));

        // A cancel resolves with cancelled set to true rather than rejecting.
        assertTrue(pick(page, Activity.RESULT_CANCELED, null).getJSONObject("data").getBoolean("cancelled"));

        // gone.ply was never shared, so opening it fails and the call rejects with code
        // unreadable.
        JSONObject unreadable = pick(page, Activity.RESULT_OK, Uri.parse("content://" + OtherApp.AUTHORITY + "/gone.ply"));
        assertEquals("unreadable", unreadable.getJSONObject("error").getString("code"));
    }
}
