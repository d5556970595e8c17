package com.valdadex.magicalmixing;

/** Compile-time build config. */
public final class BuildConfig {
	public static final boolean DEBUG = false;
	public static final String APPLICATION_ID = "com.valdadex.magicalmixing";
	public static final String BUILD_TYPE = "release";
	public static final int VERSION_CODE = 1920;
	public static final String VERSION_NAME = "1.9.2.0";
}
