/*
 * Checked exception that marks a poller or its configuration as unusable, with an optional
 * underlying cause.
 */
package com.tibco.ax.fw.runtime.poller;

public class PollerConfigurationError extends Exception {
    
	static final long serialVersionUID = -51898271652807211L;

	public PollerConfigurationError(String errorMsg) {
        super(errorMsg);
    }

    public PollerConfigurationError(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }
}
