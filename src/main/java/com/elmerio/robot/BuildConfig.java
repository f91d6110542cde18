package com.elmerio.robot;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.example";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "web";
  public static final int VERSION_CODE = 6;
  public static final String VERSION_NAME = "0.6.0";
  public static final String CLOUD_URL = "https://cloud.example";
  public static final boolean DOC_THONG_BAO = false;
  public static final String GOOGLE_CLIENT_ID = "YOUR_GOOGLE_CLIENT_ID";
  public static final String UPDATE_URL = "https://cloud.example/tai-ve/thong-tin";
}
