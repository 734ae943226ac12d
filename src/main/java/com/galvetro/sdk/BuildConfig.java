package com.galvetro.sdk;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.galvetro.sdk";
  @Deprecated
  public static final String APPLICATION_ID = "com.galvetro.sdk";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "ar";
  public static final int VERSION_CODE = 38;
  public static final String VERSION_NAME = "1.3.12.ar";
  public static final boolean useAr = true;
}
