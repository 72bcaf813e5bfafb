package com.elvora.resources;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
