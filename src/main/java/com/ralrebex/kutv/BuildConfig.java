package com.ralrebex.kutv;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
