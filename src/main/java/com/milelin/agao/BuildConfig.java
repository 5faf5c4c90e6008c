package com.milelin.agao;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.milelin.agao";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "baidu";
    public static final int VERSION_CODE = 9;
    public static final String VERSION_NAME = "1.1.5";
    public static final boolean LOG_DEBUG = false;
}
