package com.dd.catablackcardriver;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.dd.catablackcardriver";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "original";
  public static final int VERSION_CODE = 32;
  public static final String VERSION_NAME = "3.5";
  public static final String BASE_URL = "http://api.example";
}
