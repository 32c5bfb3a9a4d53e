package com.peldavik.qismo.chat;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.peldavik.qismo.chat";
  public static final String BUILD_TYPE = "release";

  public static final int VERSION_CODE = 120;
  public static final String VERSION_NAME = "2.13.1";
}
