package com.brinovo.app;

import android.content.Intent;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the app as a person does, with an ACTION_SEND of -Dshare=PATH when given,
 * and prints each message the bridge sends to the page, one a line, until a fileOpened or
 * fileFailed event has come or a few seconds pass. Run by `mvn -q test -Dtest=Launch`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void launch() throws Exception {
        String share = System.getProperty("share");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (share != null && !share.isEmpty()) {
            intent = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(share).getAbsoluteFile()));
        }
        Page page = Page.launch(intent, message -> System.out.println(message));
        page.listen("IncomingFiles", "fileOpened", "fileCopying", "fileFailed");
        page.await(m -> "fileOpened".equals(page.eventOf(m)) || "fileFailed".equals(page.eventOf(m)), 5000);
    }
}
