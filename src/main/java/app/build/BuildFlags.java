/*
 * Compile-time constants for a non-debug release build, with the database flag string set and the
 * feature switch on.
 */
package app.build;

public final class BuildFlags {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.lorverio.vpnapi";
  public static final String BUILD_TYPE = "release";
  public static final String DATABASE_FLAG = "yes_db";
  public static final boolean FEATURE_ENABLED = true;
}
