/*
 * Declares the controls a running job exposes: proceed, delay by milliseconds and checkpoint, plus
 * its id and name.
 */
package com.tibco.ax.fw.runtime.impl;

public interface ExecutionController
{
	public  boolean proceedExecution();
	public  boolean delayExecution(long milliseconds);
	public  boolean checkpoint();
	public long getJobID();
	public String getJobName();
}
