/*
 * Unchecked exception whose fixed message says the store does not allow write operations.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

public class BCStoreAccessException extends BCRuntimeException {

	public BCStoreAccessException() {
		super("Store not allowed for write operations");
	}
	
}
