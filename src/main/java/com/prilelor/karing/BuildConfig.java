package com.prilelor.karing;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.prilelor.karing";
  public static final String BUILD_TYPE = "release";
  public static final String VERSION_NAME = "1.2.26";
  public static final int VERSION_CODE = 2934;
}
