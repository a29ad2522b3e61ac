package cn.solbemex.shufang;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.solbemex.shufang";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 7;
    public static final String VERSION_NAME = "1.5.1";
    public static final String RELEASE_FEED = "https://novel.example/releases/stable.json";
}
