package com.obvetro.ScienceBattle;

/*
 *   检查AndroidManifest.xml 与 BuildConfig.DEBUG
 */
public final class BuildConfig {
	public final static boolean DEBUG = true;
}
