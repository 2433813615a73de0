/*
 * Runs the Uploads plugin end to end against a stub API server that each test starts fresh and
 * stops afterwards. A test launches the app with a shared file, waits for fileOpened, stores the
 * refresh token where the page keeps it, and calls Uploads.start. Then it answers the notification
 * permission question and meets the work's network constraint through WorkManager's test driver.
 * It collects progress events until phase ready or failed. The tests check the share URL's bytes,
 * the token refresh, the removal of the queued copy, aborts, error codes and the finished
 * notification.
 */
package com.brinovo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.ApiServer;

@RunWith(RobolectricTestRunner.class)
public class UploadsTest {
    private static final long WAIT = 5000;
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        // The second argument is the same refresh token the tests store as brinovo.refresh.
        api = new ApiServer(0, "refresh-from-sign-in");
    }

    @After
    public void stopApi() {
        api.stop();
    }

    /** The app with a shared file opened and the page listening for upload progress; returns the fileOpened payload. */
    private static JSONObject share(Page page) throws Exception {
        // Listeners are added before waiting, and the fileOpened from the launch intent is still
        // read, because unread messages are kept.
        page.listen("IncomingFiles", "fileOpened");
        page.listen("Uploads", "progress");
        return page.event("fileOpened", WAIT);
    }

    private static Page launch(byte[] bytes) throws Exception {
        return Page.launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, OtherApp.share("scan.ply", bytes)));
    }

    /**
     * Callers pass the size separately from the file, so a test can declare more bytes than the
     * file holds. With partSize 1000, a 2500-byte file spans parts of 1000, 1000 and 500 bytes.
     */
    private String start(Page page, String token, String projectId, long size) throws Exception {
        return page.call("Uploads", "start", new JSONObject()
                .put("fileToken", token).put("projectId", projectId).put("uploadId", UUID.randomUUID().toString())
                .put("name", "scan.ply").put("size", size).put("partSize", 1000)
                .put("apiBase", api.base()).put("clientId", "brinovo-app"));
    }

    /**
     * The page's upload step for the shared file: the stored refresh token, Uploads.start, the
     * user's answer to the notification question, then the network; returns the progress events
     * up to phase ready or failed.
     */
    private List<JSONObject> upload(Page page, String token, String projectId, long size, boolean allow) throws Exception {
        // The refresh token is stored before start, under the key and store the page uses.
        storage(page).edit().putString("brinovo.refresh", "refresh-from-sign-in").commit();
        String call = start(page, token, projectId, size);
        // answerPermissions waits for the question to be asked, so the start call must request the
        // permission before its answer is read.
        page.answerPermissions(allow);
        // start must succeed whether the permission was allowed or denied.
        assertTrue(page.result(call, WAIT).getBoolean("success"));
        return uploaded(page, projectId);
    }

    /** The network comes for the project's upload; returns the progress events up to phase ready or failed. */
    private static List<JSONObject> uploaded(Page page, String projectId) throws Exception {
        // Marks every constraint met for the unique work "upload-<projectId>", which is queued but
        // not yet run.
        page.networkAvailable(projectId);
        List<JSONObject> events = new ArrayList<>();
        // Each event gets up to 30 s; a timeout ends the loop and fails with the events seen so
        // far.
        for (JSONObject event; (event = page.event("progress", 30_000)) != null; ) {
            events.add(event);
            // ready and failed are the only phases that end an upload.
            if (event.getString("phase").matches("ready|failed")) return events;
        }
        throw new AssertionError("the upload did not end: " + events);
    }

    /** The upload ended ready, and its share URL serves these bytes. */
    private static void assertReadyServing(byte[] bytes, List<JSONObject> events) throws Exception {
        JSONObject last = events.get(events.size() - 1);
        assertEquals(events.toString(), "ready", last.getString("phase"));
        // The share URL is fetched with plain java.net, so it must be a real address served by the
        // stub server.
        try (InputStream in = URI.create(last.getString("shareUrl")).toURL().openStream()) {
            assertArrayEquals(bytes, in.readAllBytes());
        }
    }

    /**
     * The same preference file where the page stores its tokens.
     */
    private static SharedPreferences storage(Page page) {
        return page.activity.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    }

    @Test
    public void uploadsInPartsRefreshingAStaleTokenAndEndsReadyWithAShareUrl() throws Exception {
        byte[] bytes = OtherApp.bytes(2500);
        Page page = launch(bytes);
        String token = share(page).getString("token");
        // A stale access token forces one refresh, which the refreshes count confirms as exactly
        // 1.
        storage(page).edit().putString("brinovo.access", "stale").commit();
        List<JSONObject> events = upload(page, token, "p1", 2500, true);

        assertReadyServing(bytes, events);
        assertEquals("preparing", events.get(0).getString("phase"));
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.optString("phase").equals("uploading")));
        assertEquals(1, api.refreshes());
        // After the refresh, the stored access and refresh tokens must equal the pair the server
        // issued last.
        assertArrayEquals(api.tokens(), new String[]{storage(page).getString("brinovo.access", null), storage(page).getString("brinovo.refresh", null)});
        // Once ready, the uploads directory under files is empty, so the queued copy was deleted.
        assertArrayEquals(new String[0], new File(page.activity.getFilesDir(), "uploads").list());

        // The finished notification is found by its title, and tapping it must open MainActivity.
        Notification done = shadowOf(page.activity.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Point cloud ready".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElseThrow();
        assertEquals(MainActivity.class.getName(), shadowOf(done.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void unknownFileIsRejected() throws Exception {
        Page page = launch(OtherApp.bytes(10));
        share(page);
        // Granting in advance means no permission question is asked, so answerPermissions is not
        // needed.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        JSONObject answer = page.result(start(page, "no-such-token", "p2", 10), WAIT);
        assertEquals("unknown_file", answer.getJSONObject("error").getString("code"));
    }

    @Test
    public void failureBeforeCompletionAbortsAndDeletesTheCopy() throws Exception {
        // The file holds 1500 bytes but 2500 are declared, so the upload runs out of data partway.
        Page page = launch(OtherApp.bytes(1500));
        String token = share(page).getString("token");
        List<JSONObject> events = upload(page, token, "p3", 2500, true);

        JSONObject last = events.get(events.size() - 1);
        assertEquals("failed", last.getString("phase"));
        assertEquals("file ended early at 1500", last.getString("message"));
        // The stub server must have seen the upload for p3 aborted, and the copy must be gone.
        assertTrue(api.aborted("p3"));
        assertArrayEquals(new String[0], new File(page.activity.getFilesDir(), "uploads").list());
    }

    @Test
    public void aSecondUploadForTheSameProjectLeavesTheQueuedUploadsCopyAlone() throws Exception {
        byte[] bytes = OtherApp.bytes(2500);
        Page page = launch(bytes);
        String first = share(page).getString("token");
        storage(page).edit().putString("brinovo.refresh", "refresh-from-sign-in").commit();
        // Permission is granted up front, so both start calls resolve without a question.
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        assertTrue(page.result(start(page, first, "p5", 2500), WAIT).getBoolean("success"));
        // The second file is all zeros, unlike the first file's pattern, so the served bytes show
        // which file was uploaded.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, OtherApp.share("other.ply", new byte[2500])));
        String second = page.event("fileOpened", WAIT).getString("token");
        assertTrue(page.result(start(page, second, "p5", 2500), WAIT).getBoolean("success"));
        // The single network event for p5 must upload the first file's bytes and leave no copy
        // behind.
        assertReadyServing(bytes, uploaded(page, "p5"));
        assertArrayEquals(new String[0], new File(page.activity.getFilesDir(), "uploads").list());
    }

    @Test
    public void uploadStartsWhenNotificationsAreDeniedAndAFailedConversionEndsFailed() throws Exception {
        // An empty file with size 0 and notifications denied: the upload still starts, and ends
        // failed with the stub's empty-file message.
        Page page = launch(new byte[0]);
        String token = share(page).getString("token");
        List<JSONObject> events = upload(page, token, "p4", 0, false);

        JSONObject last = events.get(events.size() - 1);
        assertEquals("failed", last.getString("phase"));
        assertEquals("the uploaded file is empty", last.getString("message"));
    }
}
