/*
 * Launches the app without a file and checks that the bridge holds instances of both the
 * IncomingFiles and Uploads plugins, and that the WebView's client is FileServingWebViewClient.
 */
package com.brinovo.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsTheBridgeWithBothPluginsAndTheFileServingClient() {
        Page page = Page.launch(new Intent(Intent.ACTION_MAIN));
        Bridge bridge = page.activity.getBridge();
        assertNotNull(bridge.getPlugin("IncomingFiles").getInstance());
        assertNotNull(bridge.getPlugin("Uploads").getInstance());
        // The client type matters because file URLs are served by that client.
        assertTrue(shadowOf(page.webView).getWebViewClient() instanceof FileServingWebViewClient);
    }
}
