/*
 * Wraps duplicate detection in the base runtime type; every constructor forwards unchanged to its
 * matching superclass constructor, so actor, detail and SOAP fault code start unset.
 */
package com.tibco.ax.ebxml.runtime.exception;

/**
 * This is thrown on detection of a duplicate message.
 *
 */
public class EBXMLDupRuntimeException extends EBXMLRuntimeException {

	private static final long serialVersionUID = -8964267096766298982L;

	public EBXMLDupRuntimeException(String errorMsg) {
		super(errorMsg);
	}

	public EBXMLDupRuntimeException(Exception subexception) {
		super(subexception);
	}

	public EBXMLDupRuntimeException(String errorMsg, Exception subexception) {
		super(errorMsg, subexception);
	}

	public EBXMLDupRuntimeException(String errorCode, String errorMsg,
			Exception subexception) {
		// The message is stored as given, without the subexception's message appended, and only
		// the error code is recorded besides it.
		super(errorCode, errorMsg, subexception);
	}

}
