package ro.norleza.awbscanner;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "ro.norleza.awbscanner";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 320;
    public static final String VERSION_NAME = "7.0.13";
    public static final String SERVER_URL = "https://scripts.example";
}
