package apps.syst.com.devbib;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "apps.syst.com.devbib";
  public static final String BUILD_TYPE = "release";
  public static final String DBT_KEY = "YOUR_DBT_KEY";
  public static final String FB_CLIENT_TOKEN = "YOUR_FB_CLIENT_TOKEN";
  public static final int VERSION_CODE = 68;
  public static final String VERSION_NAME = "6.5.6";
}
