package com.garsavex;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.garsavex.miniapp_212912_free";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "garsavexMiniapp";
  public static final int VERSION_CODE = 74;
  public static final String VERSION_NAME = "6.11.0";
}
