package com.fennonix.botkey;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.fennonix.botkey";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final int VERSION_CODE = 7;
  public static final String VERSION_NAME = "0.6.1";

  public static final String DEFAULT_SERVER = "https://server.example";
}
