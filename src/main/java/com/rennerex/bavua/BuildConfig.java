package com.rennerex.bavua;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.rennerex.bavua";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 1004;
  public static final String VERSION_NAME = "1.0.0";
  public static final String API_BASE_URL = "https://public-api.service.example";
  public static final boolean HOST_MODE = true;
}
