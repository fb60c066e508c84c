package com.cmcm.utils;

public class LogUtil {
	/** Set by the SDK's caller to have the SDK's debug lines written. */
	public static boolean DEBUG = false;

	public static void d(String tag, String msg) {
		Logger.debug(tag, msg);
	}
}
