package com.meizu.smarthome;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.meizu.smarthome";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 20240003;
  public static final String VERSION_NAME = "2.24.3";
  public static final String CARRIER = null;
  public static final boolean isChinaTelecom = false;
  public static final boolean isChinaUnicom = false;
  public static final boolean isInternational = false;
  public static final boolean isChinaMobile = false;
}
