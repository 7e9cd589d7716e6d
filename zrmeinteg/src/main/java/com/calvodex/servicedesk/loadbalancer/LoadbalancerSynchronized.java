package com.calvodex.servicedesk.loadbalancer;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Held for one change of the module definitions, so that changes never interleave. The same thread
 * may take it again inside a change.
 */
public class LoadbalancerSynchronized implements AutoCloseable
{
	private static final ReentrantLock LOCK = new ReentrantLock();

	public LoadbalancerSynchronized()
	{
		LOCK.lock();
	}

	@Override
	public void close()
	{
		LOCK.unlock();
	}
}
