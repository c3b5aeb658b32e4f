package app.seans.android;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "app.seans.android";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "phone";
  public static final int VERSION_CODE = 1050099;
  public static final String VERSION_NAME = "1.5.0";
  public static final String CLIENT = "android/1.5.0+2a4a22df";
  public static final boolean SELF_UPDATE = true;
  public static final String NATIVE_FEED = "code.example/maintainer/app-feed";
  public static final String NATIVE_TRUST_KEY = "-----BEGIN PUBLIC KEY-----\nMFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEso1tylPjsxZlElSUWRf8tbwOiKiy\nk/UKubKDdKI2WgmfULKzWWp202MZlhAaffw5/QGPRA7vM6sivpaGuAT1nQ==\n-----END PUBLIC KEY-----";
  public static final String SEANS_VERSION = "1.5.0";
}
