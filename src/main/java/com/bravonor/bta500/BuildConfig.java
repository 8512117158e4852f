package com.bravonor.bta500;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.bravonor.bta500";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 3;
    public static final String VERSION_NAME = "1.6.7";
}
