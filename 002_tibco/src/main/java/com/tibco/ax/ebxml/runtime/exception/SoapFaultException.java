package com.tibco.ax.ebxml.runtime.exception;

public class SoapFaultException extends EBXMLRuntimeException {

	private static final long serialVersionUID = 6495297345288135864L;

	/**
	 * Constructor with just errorCode and errorMsg
	 * @param errorCode
	 * @param errorMsg
	 */
	public SoapFaultException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}
	
	/**
	 * Constructor with subexception.
	 * @param errorCode
	 * @param errorMsg
	 * @param subexception
	 */
	public SoapFaultException(String errorCode, String errorMsg, Exception subexception) {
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
	public SoapFaultException(String errorCode, String errorMsg, String actor, String detail, Exception subexception) {
		// The SOAP fault code is left null here; it can be set later through setSoapFaultCode.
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
	public SoapFaultException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		// See Java Doc on Throwable constructor.  The message sent to the constructor is used
		// as the message if the constructor is for a chained exception.  So we append
		// the subexception's message to the errorMsg if there was an exception.
		super(  ((errorMsg == null) ? " " : (errorMsg+": ")) 
				+ 
				((subexception == null) ? "" : 
				 (subexception.getMessage() == null) ? 
				  subexception.toString() : subexception.getMessage())
				,subexception);
		// The message passed to super above works like this: "Bad envelope" with a cause message
		// "timeout" gives "Bad envelope: timeout". A cause with a null message adds its
		// toString(). With no cause the text ends in ": ", and a null errorMsg becomes a single
		// space.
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
	public SoapFaultException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}
	
	/**
	 * Constructor with just the exception
	 * @param subexception
	 */
	public SoapFaultException(Exception subexception) {
		super(subexception);
	}

	/**
	 * Constructor with just the errorMsg
	 * @param errorMsg
	 */
	public SoapFaultException(String errorMsg) {
		// Only the message is set; the error code, actor, detail and fault code stay null.
		super(errorMsg);
	}

}
