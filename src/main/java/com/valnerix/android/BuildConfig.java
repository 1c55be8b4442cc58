package com.valnerix.android;

public final class BuildConfig {
    public static final String APPLICATION_ID = "frogo.player";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 26;
    public static final String VERSION_NAME = "3.2.3";
}
