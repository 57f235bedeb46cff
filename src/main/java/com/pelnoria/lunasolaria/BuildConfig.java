package com.pelnoria.lunasolaria;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.pelnoria.lunasolaria";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 27702;
  public static final String VERSION_NAME = "2.77b";
}
