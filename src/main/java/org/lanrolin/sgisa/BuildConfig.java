package org.lanrolin.sgisa;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "org.lanrolin.sgisa";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 482;
  public static final String VERSION_NAME = "4.8.2  (build: 240711)";
}
