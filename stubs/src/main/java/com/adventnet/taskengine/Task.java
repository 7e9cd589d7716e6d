package com.adventnet.taskengine;

/**
 * Stand-in for the host's task engine task: what a schedule runs.
 */
public interface Task
{
	void executeTask(TaskContext context);

	void stopTask();
}
