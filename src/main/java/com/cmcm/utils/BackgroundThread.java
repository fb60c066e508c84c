/*
 * Every caller shares one daemon thread named cmcm_background. Posted tasks run one at a time, in
 * post order, so a slow task delays every later one.
 */
package com.cmcm.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One shared background thread: posted work runs in order.
 */
public class BackgroundThread {
	private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "cmcm_background");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static void post(Runnable r) {
		sExecutor.execute(r);
	}
}
