package com.caltavia.ttplugins.cloudx;

/** Compile-time build config of the cloudx module; its version is the project's (pom.xml). */
public final class BuildConfig {
	public static final String VERSION_NAME_CLOUDX = "0.1.0";
}
