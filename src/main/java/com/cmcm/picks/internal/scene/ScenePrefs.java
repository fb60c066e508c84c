package com.cmcm.picks.internal.scene;

import android.content.Context;
import android.content.SharedPreferences;

import com.cmcm.adsdk.CMAdManager;

import java.util.Calendar;

/**
 * Each scene's load and show records, in the preferences of the context that CMAdManager was
 * started with.
 */
public class ScenePrefs {
	private static final String PREFS_NAME = "cmcm_scene";

	private static SharedPreferences getPrefs() {
		return CMAdManager.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private static long getLong(String key) {
		return getPrefs().getLong(key, 0L);
	}

	private static void putLong(String key, long value) {
		getPrefs().edit().putLong(key, value).commit();
	}

	/** 1: the last load succeeded, 2: it failed. */
	public static int getLoadStatus(String sceneId, int defValue) {
		return getPrefs().getInt("load_status_" + sceneId, defValue);
	}

	public static void setLoadStatus(String sceneId, int status) {
		getPrefs().edit().putInt("load_status_" + sceneId, status).commit();
	}

	/** Failed loads in a row. */
	public static int getFailCount(String sceneId) {
		return getPrefs().getInt("fail_count_" + sceneId, 0);
	}

	public static void setFailCount(String sceneId, int count) {
		getPrefs().edit().putInt("fail_count_" + sceneId, count).commit();
	}

	/** Least time from one load's start to the next, in ms. */
	public static long getLoadDelay(String sceneId) {
		return getLong("load_delay_" + sceneId);
	}

	public static void setLoadDelay(String sceneId, long delay) {
		putLong("load_delay_" + sceneId, delay);
	}

	public static long getLastLoadTime(String sceneId) {
		return getLong("last_load_time_" + sceneId);
	}

	public static void setLastLoadTime(String sceneId, long time) {
		putLong("last_load_time_" + sceneId, time);
	}

	/** When the last load's ads were stored, 0 when never. */
	public static long getPicksDbCacheTime(String sceneId) {
		return getLong("db_cache_time_" + sceneId);
	}

	public static void setPicksDbCacheTime(String sceneId, long time) {
		putLong("db_cache_time_" + sceneId, time);
	}

	public static int getLastRequestAdCount(String sceneId, int defValue) {
		return getPrefs().getInt("last_request_ad_count_" + sceneId, defValue);
	}

	public static void setLastRequestAdCount(String sceneId, int count) {
		getPrefs().edit().putInt("last_request_ad_count_" + sceneId, count).commit();
	}

	public static long getLastShowTime(String sceneId) {
		return getLong("last_show_time_" + sceneId);
	}

	/** Shows on the day of the last show. */
	public static int getTodayShowCount(String sceneId) {
		return getPrefs().getInt("today_show_count_" + sceneId, 0);
	}

	public static long getAdShowTime(String sceneId, String adKey) {
		return getLong("ad_show_time_" + sceneId + "_" + adKey);
	}

	/**
	 * Records one show of an ad: the scene's last show time, the day's count and the ad's own show
	 * time.
	 */
	public static void recordShow(String sceneId, String adKey, long time) {
		long lastShow = getLastShowTime(sceneId);
		int count = lastShow != 0 && getDayStart(lastShow) == getDayStart(time) ? getTodayShowCount(sceneId) + 1 : 1;
		getPrefs().edit().putLong("last_show_time_" + sceneId, time)
				.putInt("today_show_count_" + sceneId, count)
				.putLong("ad_show_time_" + sceneId + "_" + adKey, time).commit();
	}

	public static boolean isToday(long time) {
		return getDayStart(time) == getDayStart(System.currentTimeMillis());
	}

	/** Local midnight of the day of the given time, in ms. */
	public static long getDayStart(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}
}
