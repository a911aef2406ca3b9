package farms.io;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "farms.io.mhfcs";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "mhfcs";
  public static final int VERSION_CODE = 15;
  public static final String VERSION_NAME = "6.9";
  public static final boolean IS_NEW_ARCHITECTURE_ENABLED = false;
  public static final boolean IS_HERMES_ENABLED = true;
}
