package com.tibco.ax.fw.util;

import com.tibco.sdk.tools.MTrace;

public class TracerFactory {
	private static final String PROP_LOGTRACE = "BC.LogTrace.Impl";
	private static final String DEF_LOGTRACE = "com.tibco.ax.fw.util.BCLog4J2Trace";
	private static BCTrace sDft;

	////////////////////////////////////////////////
	//  Public area
	////////////////////////////////////////////////
	/**
	 * Installs an SDK-backed default tracer when an sdktrace is given
	 */
	public static void iniz(MTrace sdkTrace) {
		if(sdkTrace != null) {
			sDft = new BCSdkTrace(sdkTrace);
		}
	}
	/**
	 * Returns the installed SDK tracer if there is one. Otherwise it creates a new instance on
	 * every call.
	 */
	public static BCTrace getTracer() {
		return initOne();
	}
	/////////////////////////////
	/**
	 * Creates a logger using a process id and process/container name combination
	 * as the logger name and optionally sets the trace prefix to this value
	 * where appropriate
	 * @param processId  a process id
	 * @param processInstanceName a process or a container name
	 * @return instance of logger
	 */
	public static BCTrace getTracer(long processId, String processInstanceName) {
		return getTracer(processInstanceName + StringUtil.DOT + Long.toString(processId));
	}
	/////////////////////////////
	/**
	 * Creates a logger using a process id and process/container name combination as well
	 * as transaction id as the logger name and optionally sets the trace prefix to
	 * this value where appropriate
	 * @param processId  a process id
	 * @param processInstanceName a process or a container name
	 * @param transactionID  transaction id
	 * @return instance of logger
	 */
	public static BCTrace getTracer(long processId, String processInstanceName, String transactionID) {
		return getTracer(processInstanceName + StringUtil.DOT + Long.toString(processId) + (transactionID != null ? StringUtil.DOT+transactionID : ""));
	}
	/////////////////////////////
	/**
	 * Creates a logger using a prefix string  and optionally sets the trace
	 * prefix to this value where appropriate
	 * @param prefix string identifying the logger and prefix used if possible
	 * @return instance of logger
	 */
	public static BCTrace getTracer(String prefix) {
		return initOne(prefix);
	}
	/**
	 * Caches the first tracer created. The unsynchronized check only skips the lock once sDft is
	 * set.
	 */
	public static BCTrace dft() {
		return sDft == null ? init() : sDft;
	}
	////////////////////////////////////////////////
	//  Private area
	////////////////////////////////////////////////
	private synchronized static BCTrace init() {
		return sDft == null ? (sDft = initOne()) : sDft;
	}
	/*
	 * Create a decent BCTrace object
	 */
	private static BCTrace initOne() {
		return (sDft instanceof BCSdkTrace) ? sDft : initOne(null);
	}
	/*
	 * Create a decent BCTrace object
	 */
	private static BCTrace initOne(String prefix) {
		BCTrace trace = (BCTrace) MiscUtil.createInstance(System
				.getProperty(PROP_LOGTRACE, DEF_LOGTRACE),
				new TracerFactory().getClass().getClassLoader());
		if (null != prefix) {
		  trace.setPrefix(prefix);
		}
		return trace;
	}
}
