package com.adventnet.taskengine;

import com.adventnet.persistence.DataObject;

/**
 * Stand-in for the host's task context: the user object and the input rows a task runs with.
 */
public class TaskContext
{
	private final Object userObject;
	private final DataObject taskInputDO;

	public TaskContext(Object userObject, DataObject taskInputDO)
	{
		this.userObject = userObject;
		this.taskInputDO = taskInputDO;
	}

	public Object getUserObject()
	{
		return userObject;
	}

	public DataObject getTaskInputDO()
	{
		return taskInputDO;
	}
}
