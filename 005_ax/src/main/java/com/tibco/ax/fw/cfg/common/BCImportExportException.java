package com.tibco.ax.fw.cfg.common;

/**
 * Base class for exceptions related to import export of store items
 * 
 */
public class BCImportExportException extends BCObjectModelException {
	public BCImportExportException(String msg) {
		super(msg);
	}

	public BCImportExportException(Exception cause) {
		super(cause);
	}

	/**
	 * Keeps both a message and the underlying cause.
	 */
	public BCImportExportException(String msg, Exception e) {
		super(msg, e);
	}
}
