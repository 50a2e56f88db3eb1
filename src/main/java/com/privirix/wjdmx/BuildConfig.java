package com.privirix.wjdmx;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.nicelygame.wjdmx";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "japan";
  public static final int VERSION_CODE = 13;
  public static final String VERSION_NAME = "1.200706.0";
}
