package com.soldeto.streambox;

public final class BuildConfig {
  public static final String APPLICATION_ID = "com.soldeto.streambox";
  public static final String BUILD_TYPE = "release";
  public static final boolean DEBUG = false;
  public static final String FLAVOR = "tv";
  public static final int VERSION_CODE = 130;
  public static final String VERSION_NAME = "5.14.76-TV";
  public static final boolean IS_TV = true;
}
