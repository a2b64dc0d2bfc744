package com.jaltatia.vantage.avenger;

import java.util.Date;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.jaltatia.vantage.avenger";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "arm64_v8a";
  public static final int VERSION_CODE = 5;
  public static final String VERSION_NAME = "1.0.0.1.0001";
  public static final String JALTATIA_VERSION = "1.0.0.1";
  public static final String JALTATIA_BUILD_NUMBER = "0001";

    public static final Date buildTime = new Date(1606733841151L);

    public static final String CLIENT_SECRET = "YOUR_CLIENT_SECRET";
  public static final String CLIENT_ID = "YOUR_CLIENT_ID";
}
