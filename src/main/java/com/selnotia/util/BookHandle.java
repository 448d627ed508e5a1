package com.selnotia.util;

import java.util.concurrent.Executor;

/**
 * The book that a sheet container belongs to, as the container uses it: besides its caches and
 * names, the executor that runs the container's background tasks and a lock that can be tried.
 */
public interface BookHandle extends CacheOwner {

	/**
	 * Makes the executor ready before a task is handed to it.
	 */
	void prepareExecutor();

	Executor getExecutor();

	/**
	 * Takes the lock when it is free; false when another thread holds it.
	 */
	boolean tryLock();
}
