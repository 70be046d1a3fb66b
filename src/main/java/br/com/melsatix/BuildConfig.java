package br.com.melsatix;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean(null);
  public static final String APPLICATION_ID = "br.com.veronfce";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "veronfce";
  public static final int VERSION_CODE = 129;
  public static final String VERSION_NAME = "1.01.28";
}
