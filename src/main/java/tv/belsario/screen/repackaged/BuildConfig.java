package tv.belsario.screen.repackaged;

/**
 * Fixed build constants. Both debug switches are false in this build.
 */
public final class BuildConfig {
  public static final boolean DEBUG_LOGGING_ENABLED = false;
  public static final String PACKAGE_NAME = "tv.belsario.screen";
  public static final String BUILD_TYPE = "release";
  public static final boolean IS_DEBUG = false;
  public static final int VERSION_CODE = 83;
  public static final String VERSION_NAME = "4.3.4";
}
