/*
 * Builds a scheduled pool and starts one fixed-rate task on it at once, returning the executor so
 * the caller can shut it down.
 */
package com.lc.ibps.base.core.util;

import cn.hutool.core.thread.NamedThreadFactory;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Scheduled pools.
 */
public class ScheduledUtil {

	private ScheduledUtil() {}

	/**
	 * Runs execution after initialDelay and then every period, on threads named after name.
	 */
	public static ScheduledThreadPoolExecutor createAndRunningScheduledThreadPoolExecutor(int corePoolSize, String name,
			long initialDelay, long period, TimeUnit unit, Function<Void, Void> execution) {
		// Threads are named from the given name plus a dash and are not daemons, so they keep the
		// JVM alive until shutdown.
		ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(corePoolSize, new NamedThreadFactory(name + "-", false));
		// Runs never overlap, and a run that throws suppresses every later run.
		executor.scheduleAtFixedRate(() -> execution.apply(null), initialDelay, period, unit);
		return executor;
	}
}
