package com.pritarel.photographer;

public final class BuildConfig {
  public static final String BUILD_TYPE = "release";

  /** product flavor 名称（与 {@link #BUILD_ENV} 相同） */
  public static final String FLAVOR = "cloud";

  public static final String BUILD_ENV = "cloud";

  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "com.pritarel.photographer";

  public static final int VERSION_CODE = 65;

  public static final String VERSION_NAME = "0.1.55";

  public static final String BASE_URL = "https://backend.example";

  public static final boolean ALLOW_DEV_CODE = false;
}
