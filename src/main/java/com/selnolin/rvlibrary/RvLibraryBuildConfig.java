/*
 * Build constants for the rv library: release build, debugging off.
 */
package com.selnolin.rvlibrary;

public final class RvLibraryBuildConfig {
  public static final boolean DEBUG = false;
  public static final String LIBRARY_PACKAGE_NAME = "com.selnolin.rvlibrary";
  public static final String BUILD_TYPE = "release";
}
