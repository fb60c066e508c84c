package com.cmcm.picks.internal.loader;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.adsdk.CMAdManager;

/**
 * The SDK's saved numbers, in the preferences of the context that CMAdManager was started with.
 */
public class LoaderPrefs {
	private static final String PREFS_NAME = "cmcm_picks_loader";
	private static final String KEY_LOAD_INTERVAL = "load_interval_";

	private static SharedPreferences getPrefs() {
		return CMAdManager.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void putLong(String key, long value) {
		getPrefs().edit().putLong(key, value).commit();
	}

	public static long getLong(String key, long defValue) {
		return getPrefs().getLong(key, defValue);
	}

	public static void setLoadInterval(String posid, long interval) {
		putLong(KEY_LOAD_INTERVAL + posid, interval);
	}

	/**
	 * The least time between two loads of this posid, in ms; 0 when none was set.
	 */
	public static long getLoadInterval(Long posid) {
		return getLong(KEY_LOAD_INTERVAL + posid, 0L);
	}
}
