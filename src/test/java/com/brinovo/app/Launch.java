package com.brinovo.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: launches the app as a person does, with an ACTION_SEND of -Dshare=PATH when given,
 * and prints each message the bridge sends to the page, one a line, until a fileOpened or
 * fileFailed event has come or a few seconds pass. Given -Dapi=BASE -Drefresh=TOKEN -Dproject=ID
 * (and -DpartSize=BYTES), it then does the page's upload step: Uploads.start for the opened file,
 * Allow on the notification question, and the progress events until phase ready or failed.
 * Run by `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String share = System.getProperty("share");
        String project = System.getProperty("project");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (share != null && !share.isEmpty()) {
            // Made absolute because Uri.fromFile of a relative path would give a relative file:
            // URI.
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
        }
        // Stored before launch, so the token is already there when the app starts.
        if (project != null) {
            // Where the page keeps the refresh token that sign-in issued.
            RuntimeEnvironment.getApplication().getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE)
                    .edit().putString("brinovo.refresh", System.getProperty("refresh")).commit();
        }
        Page page = Page.launch(intent, message -> System.out.println(message));
        page.listen("IncomingFiles", "fileOpened", "fileCopying", "fileFailed");
        page.listen("Uploads", "progress");
        JSONObject opened = page.await(m -> "fileOpened".equals(page.eventOf(m)) || "fileFailed".equals(page.eventOf(m)), 5000);
        // Stops after the first step when there is no project, when nothing opened within 5
        // seconds, or when the file failed.
        if (project == null || opened == null || !"fileOpened".equals(page.eventOf(opened))) return;

        JSONObject file = opened.getJSONObject("data");
        // partSize defaults to 5 MiB (5L << 20 = 5,242,880 bytes).
        page.call("Uploads", "start", new JSONObject()
                .put("fileToken", file.getString("token")).put("projectId", project)
                .put("uploadId", UUID.randomUUID().toString()).put("name", file.getString("name"))
                .put("size", file.getLong("size")).put("partSize", Long.getLong("partSize", 5L << 20))
                .put("apiBase", System.getProperty("api")).put("clientId", "brinovo-app"));
        // Allow on the notification question, then the network constraint is met so the queued
        // work can run.
        page.answerPermissions(true);
        page.networkAvailable(project);
        // Ends at phase ready or failed, or after two minutes.
        page.await(m -> "progress".equals(page.eventOf(m))
                && m.optJSONObject("data").optString("phase").matches("ready|failed"), 120_000);
    }
}
