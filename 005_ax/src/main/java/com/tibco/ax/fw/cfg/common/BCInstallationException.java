package com.tibco.ax.fw.cfg.common;

/**
 * Thrown during installation of store/config items as a generic sub-type of
 * different possible Exceptions to indicate an installation error
 * 
 */
public class BCInstallationException extends Exception {
	public BCInstallationException(String message, Throwable cause) {
		// Only the root cause's message is kept, appended after ": "; the Throwable is not
		// attached as a cause.
		this(message + ": " + BCUtils.rootCauseMessage(cause));
	}

	public BCInstallationException(String message) {
		super(message);
	}

	public BCInstallationException(Throwable cause) {
		this(BCUtils.rootCauseMessage(cause));
	}
}
