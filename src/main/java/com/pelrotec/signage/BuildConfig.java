package com.pelrotec.signage;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.pelrotec.signage";
  public static final String BUILD_TYPE = "debug";
  public static final String VERSION_NAME = "0.7.1";
  public static final int VERSION_CODE = 10;
  public static final boolean HEARTBEAT_ENABLED = true;
  // The player page that MainActivity shows; no signage server is known, so it points at this
  // machine.
  public static final String PLAYER_URL = "http://localhost:8080/player/";
}
