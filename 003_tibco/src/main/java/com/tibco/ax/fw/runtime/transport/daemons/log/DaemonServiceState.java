/*
 * Text constants for audit entry states; UNKNOWN matches the default the audit log uses for a null
 * state.
 */
package com.tibco.ax.fw.runtime.transport.daemons.log;

public class DaemonServiceState {
	public static final String UNKNOWN = "UNKNOWN";
	public static final String SIGN_ON ="SIGN_ON";
	public static final String SIGN_OFF = "SIGN_OFF";
}
