package com.ralvirex.premiumapp3;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String TARGET_HOST = "papp.fleetbooking.example";
  public static final String TARGET_HOST_2 = "apigw.fleetbooking.example";
  public static final String HTTP_SCHEME = "https";
  public static final String AGENT_ID = "32234";
  public static final String FLEET_ID = "72234";
  public static final String CLIENT_API_APPLICATION_ID = "CLIENT_API_APPLICATION_ID";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "jenkins";
  public static final String VERSION_NAME = "34.0.14.9088";
  public static final int VERSION_CODE = 164088;
  public static final String TOKEN = "";
  public static final boolean BETA = false;
  public static final String APPLICATION_ID = "com.example.fleetclient";
}
