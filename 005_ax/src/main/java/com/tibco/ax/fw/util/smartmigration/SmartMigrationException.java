/*
 * Common parent of the migration exceptions; each constructor passes its message, cause or both to
 * BCRuntimeException unchanged.
 */
package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.util.BCRuntimeException;

public class SmartMigrationException extends BCRuntimeException {

	public SmartMigrationException(String msg) {
		super(msg);
	}

	public SmartMigrationException(String msg, Throwable error) {
		super(msg, error);
	}

	public SmartMigrationException(Throwable error) {
		super(error);
	}

}
