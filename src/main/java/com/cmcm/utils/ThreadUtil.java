/*
 * Posts a task to the main thread through UiThread's shared handler.
 */
package com.cmcm.utils;

public class ThreadUtil {

	public static void postOnMainThread(Runnable r) {
		UiThread.post(r);
	}
}
