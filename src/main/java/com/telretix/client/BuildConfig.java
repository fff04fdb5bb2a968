package com.telretix.client;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.telretix.client";
  public static final String BUILD_TYPE = "debug";
  public static final String FLAVOR = "production";
  public static final int VERSION_CODE = 23;
  public static final String VERSION_NAME = "0.1.22";
  public static final boolean DEVICE_TEST = false;
}
