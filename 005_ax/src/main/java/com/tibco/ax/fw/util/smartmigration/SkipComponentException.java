/*
 * Migration exception that adds no state; each constructor hands its message, cause or both to the
 * superclass.
 */
package com.tibco.ax.fw.util.smartmigration;

public class SkipComponentException extends SmartMigrationException {

	public SkipComponentException(String msg) {
		super(msg);
	}

	public SkipComponentException(String msg, Throwable error) {
		super(msg, error);
	}

	public SkipComponentException(Throwable error) {
		super(error);
	}

}
