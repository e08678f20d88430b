package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.util.BCRuntimeException;

/**
 * Thrown when dead ("removed") objects are used (via
 * com.tibco.store.common.DataObject) Not subclass of ObjectException since this
 * called occurs on object level, not store object model/system level
 * 
 */
public class BCObjectDeadException extends BCRuntimeException {
	public BCObjectDeadException(Object obj) {
		// obj must not be null, since toString is called on it directly.
		super("Attempt to use dead object: " + obj.toString());
	}
}
