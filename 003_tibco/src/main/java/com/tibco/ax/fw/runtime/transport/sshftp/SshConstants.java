/*
 * Defines the prefix put before SSH trace and exception messages.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

public interface SshConstants {
	/**
	 * Common tracer prefix.
	 */
	public final static String TRACERPRFX = "SshMgr: ";
}
