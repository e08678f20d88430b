package com.tibco.ax.ebxml.runtime.exception;

/**
 * All constructors that take an error code go through the six-argument one. The one-argument
 * constructors leave the error code, actor, detail and SOAP fault code null.
 */
public class BANotFoundException extends EBXMLRuntimeException {

	private static final long serialVersionUID = -9108761524191662731L;

	/**
	 * Constructor with just errorCode and errorMsg
	 * @param errorCode
	 * @param errorMsg
	 */
	public BANotFoundException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}
	
	/**
	 * Constructor with subexception.
	 * @param errorCode
	 * @param errorMsg
	 * @param subexception
	 */
	public BANotFoundException(String errorCode, String errorMsg, Exception subexception) {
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
	public BANotFoundException(String errorCode, String errorMsg, String actor, String detail, Exception subexception) {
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
	public BANotFoundException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		// See Java Doc on Throwable constructor.  The message sent to the constructor is used
		// as the message if the constructor is for a chained exception.  So we append
		// the subexception's message to the errorMsg if there was an exception.
		super(  ((errorMsg == null) ? " " : (errorMsg+": ")) 
				+ 
				((subexception == null) ? "" : 
				 (subexception.getMessage() == null) ? 
				  subexception.toString() : subexception.getMessage())
				,subexception);
		// The message passed to super above works like this: "Lookup failed" with a cause whose
		// message is "timeout" gives "Lookup failed: timeout". A cause with a null message adds
		// its toString() instead. With no cause the text ends in ": ", and a null errorMsg becomes
		// a single space.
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
	public BANotFoundException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}
	
	/**
	 * Constructor with just the exception
	 * @param subexception
	 */
	public BANotFoundException(Exception subexception) {
		super(subexception);
	}

	/**
	 * Constructor with just the errorMsg
	 * @param errorMsg
	 */
	public BANotFoundException(String errorMsg) {
		super(errorMsg);
	}

}
