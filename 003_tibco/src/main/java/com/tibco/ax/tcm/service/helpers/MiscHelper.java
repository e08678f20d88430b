/*
 * Sends debug, warning and error traces to whatever tracer TracerFactory returns at the moment of
 * each call. When that is null, the call does nothing and isDebugOn returns false, so callers need
 * no setup and no null checks.
 */
package com.tibco.ax.tcm.service.helpers;

import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

/**
 * Tracing for the self-service (daemon) audit log.
 */
public class MiscHelper {

	private static BCTrace trace() {
		return TracerFactory.getTracer();
	}

	public static boolean isDebugOn() {
		BCTrace t = trace();
		return t != null && t.isDebug();
	}

	public static void traceDebug(String msg) {
		BCTrace t = trace();
		if (t != null)
			t.debug(msg);
	}

	public static void traceWarn(String msg) {
		BCTrace t = trace();
		if (t != null)
			t.warn(msg);
	}

	public static void traceException(Throwable x) {
		BCTrace t = trace();
		if (t != null)
			t.error(x);
	}
}
