package com.tibco.ax.fw.util.cfgix.jasper;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A handler for rejected tasks that only logs the rejection.
 *
 */
public class RejectedExecutionHandlerImpl implements RejectedExecutionHandler{
	/**
	 * The task is dropped without running, and the submitter gets no exception.
	 */
	public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
		BCTrace trace=TracerFactory.getTracer();
		trace.debug(r.toString()+ " is rejected");
	}
}
