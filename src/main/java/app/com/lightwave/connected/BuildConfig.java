package app.com.lightwave.connected;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.com.lightwavetechnology.connected_smartcontrol";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "smartControl";
  public static final int VERSION_CODE = 5222;
  public static final String VERSION_NAME = "2.10.18";
}
