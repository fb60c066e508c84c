/*
 * Runs tasks on the main thread through one Handler on the main Looper, created on first use.
 */
package com.cmcm.utils;

import android.os.Handler;
import android.os.Looper;

public class UiThread {
	private static Handler sHandler;

	public static synchronized void post(Runnable r) {
		if (sHandler == null) {
			sHandler = new Handler(Looper.getMainLooper());
		}
		sHandler.post(r);
	}
}
