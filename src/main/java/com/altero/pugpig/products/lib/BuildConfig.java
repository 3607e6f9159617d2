package com.altero.pugpig.products.lib;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.altero.pugpig.products.lib";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "";
  public static final int VERSION_CODE = 1540809446;
  public static final String VERSION_NAME = "v2.3.12 (997c8ae)";
  public static final String PPFM_MAJOR_VERSION = "v2.3.12";
  public static final String PPFM_GIT_HASH = "997c8ae";
  public static final String KG_VERSION_NAME = "2.7.2";
  public static final String KG_GIT_HASH = "b6cb51b";
  public static final Boolean STRICT_MODE = Boolean.parseBoolean("false");
}
