/*
 * Runs tasks on one lazily created, shared thread pool and checks whether a list of tasks has
 * completed. The SynchronousQueue hands each task straight to a thread, so the pool grows above
 * its core size without a practical limit and idle extra threads expire after the keep-alive time.
 */
package com.tibco.ax.fw.util.cfgix.jasper;

import java.util.List;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * ExecutorService util class. It used to execute RunnableTask instance and to
 * judge if all task is finished.
 * 
 */
public class ThreadPoolUtil implements JasperFlattenBlobConstants {

	private static ThreadPoolExecutor cachedExecutor = null;

	/**
	 * Synchronized so concurrent first calls create only one executor.
	 */
	public static synchronized ThreadPoolExecutor getCatchedExecutor() {

		if (cachedExecutor == null) {
			RejectedExecutionHandlerImpl rejectionHandler = new RejectedExecutionHandlerImpl();
			cachedExecutor = new ThreadPoolExecutor(CORE_THREAD_POOL_SIZE, Integer.MAX_VALUE, KEEP_THREAD_ALIVE_TIME,
					TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), rejectionHandler);
		}
		return cachedExecutor;
	}

	public static void execute(RunnableTask task) {
		ThreadPoolExecutor executor = getCatchedExecutor();
		try {
			// Failures are printed rather than passed to the caller, so a task that fails to start
			// just never finishes.
			executor.execute(task);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static boolean isAllFinished(List<RunnableTask> taskList) {
		// A null or empty list counts as finished.
		boolean isFinish = true;
		if (taskList != null) {
			for (RunnableTask runnableTask : taskList) {
				if (!runnableTask.isFinished()) {
					isFinish = false;
					break;
				}
			}
		}
		return isFinish;
	}
}
