package com.espressif.iot_esptouch_demo;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String VERSION_NAME = "v1.1.3";
    public static final int VERSION_CODE = 34;
    public static final String APPLICATION_ID = "com.ronex.Smart_Clock";
    public static final String BUILD_TYPE = "release";
}
