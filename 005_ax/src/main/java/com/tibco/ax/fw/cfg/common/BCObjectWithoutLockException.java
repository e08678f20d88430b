package com.tibco.ax.fw.cfg.common;

import org.apache.commons.lang.ClassUtils;

/**
 * Thrown when using locked objects for which we do not hold the lock
 */
public class BCObjectWithoutLockException extends BCObjectModelException {
	public BCObjectWithoutLockException(Object obj) {
		// A null obj yields "?", giving "Object of type: ? not locked".
		super("Object of type: "
				+ (obj == null ? "?" : ClassUtils
						.getShortClassName(obj.getClass())) + " not locked");
	}

	public BCObjectWithoutLockException(String msg) {
		super(msg);
	}
}
