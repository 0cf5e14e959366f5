package com.cleversolutions.ads.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.cleversolutions.ads.android";
  public static final String BUILD_TYPE = "release";
  public static final String ADAPTER_CB = "8.2.1.1";
  public static final String ADAPTER_K = "8.9.2.4";
  public static final String ADAPTER_M = "15.7.21.0";
  public static final String ADAPTER_P = "3.9.0.4";
  public static final String ADAPTER_SI = "4.8.11.0";
  public static final String ADAPTER_SMAATO = "21.6.3.0";
  public static final String MEDIATION_SDK_AC = "4.6.3";
  public static final String MEDIATION_SDK_AL = "10.3.3";
  public static final String MEDIATION_SDK_AM = "20.3.0";
  public static final String MEDIATION_SDK_IM = "9.1.9";
  public static final String MEDIATION_SDK_SUA = "8.1.3";
  public static final String MEDIATION_SDK_Y = "4.3.0";
  public static final int VERSION_CODE = 2502;
  public static final String VERSION_NAME = "2.5.2-dev";
}
