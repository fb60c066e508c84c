package com.cmcm.adsdk;

import android.content.Context;

/**
 * The SDK's start: its caller hands in the context and the ad service's address once.
 */
public class CMAdManager {
	private static Context sContext;
	private static String sAdServiceUrl;

	public static void init(Context context, String adServiceUrl) {
		sContext = context.getApplicationContext();
		sAdServiceUrl = adServiceUrl;
	}

	public static Context getContext() {
		return sContext;
	}

	/**
	 * The ad service's address, such as http://127.0.0.1:8080/ads; null until init.
	 */
	public static String getAdServiceUrl() {
		return sAdServiceUrl;
	}
}
