package com.tibco.ax.fw.util.cfgix.jasper;

/**
 * A task run by ThreadPoolUtil. The task calls setFinished(true) when its work is over,
 * and the caller waits until every task of its list is finished.
 *
 */
public abstract class RunnableTask implements Runnable {

	// read by the waiting thread while the pool thread sets it
	private volatile boolean finished = false;

	public boolean isFinished() {
		return finished;
	}

	public void setFinished(boolean finished) {
		this.finished = finished;
	}
}
