/*
 * Store-model exception for a failed lock, with a message built from the item, a cause, or plain
 * text.
 */
package com.tibco.ax.fw.cfg.common;

import org.apache.commons.lang.ClassUtils;

/**
 * Thrown when attempting to lock already locked objects
 */
public class BCObjectLockException extends BCObjectModelException {
	public BCObjectLockException(IStoreItem obj) {
		// A null item gives "?" in place of the short class name, e.g. "Failed to lock object of
		// type: ?".
		super("Failed to lock object of type: "
				+ (obj == null ? "?" : ClassUtils
						.getShortClassName(obj.getClass())));
	}

	public BCObjectLockException(Exception cause) {
		super(cause);
	}

	public BCObjectLockException(String msg) {
		this(msg, null);
	}

	public BCObjectLockException(String msg, Exception e) {
		super(msg, e);
	}
}
