/*
 * Wraps a single-thread executor whose one daemon thread carries the given name. Tasks run one at
 * a time, in post order, and the thread does not hold the JVM open. Each instance has its own
 * thread.
 */
package com.cmcm.picks.internal.scene;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * One named thread: posted work runs in order.
 */
public class SceneThread {
	private final ExecutorService executor;

	public SceneThread(final String name) {
		executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread thread = new Thread(r, name);
				thread.setDaemon(true);
				return thread;
			}
		});
	}

	public void post(Runnable r) {
		executor.execute(r);
	}
}
