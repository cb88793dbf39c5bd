package com.garvilor;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garvilor.fdroid";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fdroid";
  public static final int VERSION_CODE = 4000217;
  public static final String VERSION_NAME = "2.1.7";
  public static final String DISTRIBUTION = "F-Droid";

}
