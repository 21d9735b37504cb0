/*
 * Runs the run() of the threads it is given on a shared pool of two daemon threads, either once
 * after a delay or repeatedly at a fixed rate. The Thread objects are never started themselves.
 * Repeating tasks are kept by thread, so doRemoveInfini can cancel them later.
 */
package com.daldaria.process;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs threads' run() on one shared scheduled pool of daemon threads. */
public class ThreadManager
{
	private static final ScheduledExecutorService pool = Executors.newScheduledThreadPool(2, r -> {
		Thread t = new Thread(r, "ThreadManager");
		// Daemon threads do not keep the JVM alive once the other threads end.
		t.setDaemon(true);
		return t;
	});
	private static final Map<Thread, ScheduledFuture<?>> infinis = new ConcurrentHashMap<>();

	public static void doExecute(Thread thread, long delayMs)
	{
		pool.schedule(thread, delayMs, TimeUnit.MILLISECONDS);
	}

	public static void doExecuteInfini(Thread thread, int delayMs, int intervalMs)
	{
		// intervalMs must be positive, or scheduleAtFixedRate throws IllegalArgumentException;
		// scheduling the same thread again replaces the stored handle.
		infinis.put(thread, pool.scheduleAtFixedRate(thread, delayMs, intervalMs, TimeUnit.MILLISECONDS));
	}

	public static void doRemoveInfini(Thread thread)
	{
		ScheduledFuture<?> f = infinis.remove(thread);
		// cancel(false) stops later runs but lets a run already in progress finish.
		if (f != null) f.cancel(false);
	}
}
