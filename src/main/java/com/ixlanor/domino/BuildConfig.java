package com.ixlanor.domino;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.ixlanor.classic";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "dmno_zx_old_style_release";
  public static final int VERSION_CODE = 279;
  public static final String VERSION_NAME = "2.79";
  public static final int AGENT_ID = 10440102;
}
