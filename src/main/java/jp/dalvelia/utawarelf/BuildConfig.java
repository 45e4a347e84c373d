package jp.dalvelia.utawarelf;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "jp.dalvelia.utawarelf";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 179;
  public static final String VERSION_NAME = "6.11.0";
}
