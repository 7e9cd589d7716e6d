package com.adventnet.taskengine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the host's task scheduler, as far as starting and stopping a named periodic
 * schedule goes.
 */
public class Scheduler
{
	private static final Scheduler INSTANCE = new Scheduler();

	// A daemon thread, so a schedule never keeps the JVM running
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable ->
	{
		Thread thread = new Thread(runnable, "Scheduler");//No I18N
		thread.setDaemon(true);
		return thread;
	});
	private final Map<String, ScheduledFuture<?>> schedules = new ConcurrentHashMap<>();

	public static Scheduler getInstance()
	{
		return INSTANCE;
	}

	/**
	 * Runs the task every period, the first time after one period; replaces a schedule of the same name.
	 */
	public void scheduleTask(String scheduleName, Task task, TaskContext context, long periodMillis)
	{
		stopSchedule(scheduleName);
		schedules.put(scheduleName, executor.scheduleAtFixedRate(() -> task.executeTask(context), periodMillis, periodMillis, TimeUnit.MILLISECONDS));
	}

	public void stopSchedule(String scheduleName)
	{
		ScheduledFuture<?> schedule = schedules.remove(scheduleName);
		if (schedule != null)
		{
			// A run in progress finishes; no later run starts
			schedule.cancel(false);
		}
	}

	public boolean isScheduled(String scheduleName)
	{
		return schedules.containsKey(scheduleName);
	}
}
