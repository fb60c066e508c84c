package com.cmcm.adsdk.utils;

import com.cmcm.picks.internal.loader.LoaderPrefs;

/**
 * The SDK's saved numbers, kept by LoaderPrefs.
 */
public class PerferenceUtil {

	public static void putLong(String key, long value) {
		LoaderPrefs.putLong(key, value);
	}

	public static long getLong(String key, long defValue) {
		return LoaderPrefs.getLong(key, defValue);
	}
}
