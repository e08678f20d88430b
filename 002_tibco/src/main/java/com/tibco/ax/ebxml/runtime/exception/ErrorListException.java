package com.tibco.ax.ebxml.runtime.exception;

/**
 * Unlike its sibling exceptions, this one adds no separator to the message when there is no cause.
 */
public class ErrorListException extends EBXMLRuntimeException {

	private static final long serialVersionUID = 9028893687714529061L;

	/**
	 * Constructor with just errorCode and errorMsg
	 * @param errorCode
	 * @param errorMsg
	 */
	public ErrorListException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}
	
	/**
	 * Constructor with subexception.
	 * @param errorCode
	 * @param errorMsg
	 * @param subexception
	 */
	public ErrorListException(String errorCode, String errorMsg, Exception subexception) {
		this(errorCode, errorMsg, null, null, null, subexception);
	}
	
	/**
	 * Constructor without decided SOAP Fault Code
	 * @param errorCode
	 * @param errorMsg
	 * @param actor
	 * @param detail
	 * @param subexception
	 */
	public ErrorListException(String errorCode, String errorMsg, String actor, String detail, Exception subexception) {
		this(errorCode, errorMsg, null, actor, detail, subexception);
	}
	
	/**
	 * Constructor with all fields.
	 * @param errorCode
	 * @param errorMsg
	 * @param soapFualtCode
	 * @param actor
	 * @param detail
	 * @param subexception
	 */
	public ErrorListException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		// See Java Doc on Throwable constructor.  The message sent to the constructor is used
		// as the message if the constructor is for a chained exception.  So we append
		// the subexception's message to the errorMsg if there was an exception.
		super(  ((errorMsg == null) ? " " : (errorMsg)) 
				+ 
				((subexception == null) ? "" : ":" +
				 ((subexception.getMessage() == null) ? 
				  subexception.toString() : subexception.getMessage()))
				,subexception);
		// The message passed to super above works like this: "Bad list" with a cause message
		// "timeout" gives "Bad list:timeout", with no space. With no cause it is just "Bad list".
		// A null errorMsg becomes " ", giving " :timeout" when there is a cause. A cause with a
		// null message adds its toString().
		mErrorCode = errorCode;
		mDetail = detail;
		mActor = actor;
		mSoapFaultCode = soapFualtCode;
	}
	
	/**
	 * Constructor without subexception
	 * @param soapFualtCode
	 * @param actor
	 * @param detail
	 */
	public ErrorListException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}
	
	/**
	 * Constructor with just the exception
	 * @param subexception
	 */
	public ErrorListException(Exception subexception) {
		// This leaves the error code and the SOAP fields null.
		super(subexception);
	}

	/**
	 * Constructor with just the errorMsg
	 * @param errorMsg
	 */
	public ErrorListException(String errorMsg) {
		super(errorMsg);
	}

}
