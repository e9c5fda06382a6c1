package com.quavarix.mikong;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.quavarix.mikong";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 10500;
  public static final String VERSION_NAME = "1.4.0";
}
