package com.tibco.ax.fw.jmx;

/**
 * Exception thrown when a namable instance cannot be renamed
 */
public class NotRenamedException extends MgmtException {

	public NotRenamedException(String msg) {
		super(msg);
	}
	
	public NotRenamedException(String msg, Exception ex) {
		super(msg, ex);
	}
}
