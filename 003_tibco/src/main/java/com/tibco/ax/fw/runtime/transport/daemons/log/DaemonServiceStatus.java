/*
 * Text constants for audit entry status values; UNKNOWN matches the text the audit log uses when
 * no status is given.
 */
package com.tibco.ax.fw.runtime.transport.daemons.log;

public class DaemonServiceStatus {
	public static final String UNKNOWN = "UNKNOWN";
	public static final String INITIATED = "INITIATED";
	public static final String ERROR = "ERROR";
	public static final String PENDING = "PENDING";
	public static final String COMPLETED = "COMPLETED";
}
