package com.talvitro;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.talvitro";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.47";
  public static final int VERSION_CODE = 42;
}
