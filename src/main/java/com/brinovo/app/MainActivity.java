/*
 * Registers both plugins before super.onCreate, which builds the bridge, so the bridge loads them.
 */
package com.brinovo.app;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(IncomingFilesPlugin.class);
        registerPlugin(UploadsPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
