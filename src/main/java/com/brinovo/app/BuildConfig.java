package com.brinovo.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brinovo.app";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.3.0";
    public static final int VERSION_CODE = 10;
    public static final boolean DEBUG = false;
    public static final boolean DEV_SERVER = false;
}
