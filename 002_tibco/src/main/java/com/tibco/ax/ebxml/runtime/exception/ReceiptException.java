package com.tibco.ax.ebxml.runtime.exception;

public class ReceiptException extends EBXMLRuntimeException {

	private static final long serialVersionUID = -8987481961411888504L;

	/**
	 * Constructor with just errorCode and errorMsg
	 * @param errorCode
	 * @param errorMsg
	 */
	public ReceiptException(String errorCode, String errorMsg) {
		// Even with no cause the message gets the ": " suffix, so "Receipt rejected" becomes
		// "Receipt rejected: ".
		this(errorCode, errorMsg, null, null, null, null);
	}
	
	/**
	 * Constructor with subexception.
	 * @param errorCode
	 * @param errorMsg
	 * @param subexception
	 */
	public ReceiptException(String errorCode, String errorMsg, Exception subexception) {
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
	public ReceiptException(String errorCode, String errorMsg, String actor, String detail, Exception subexception) {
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
	public ReceiptException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		// See Java Doc on Throwable constructor.  The message sent to the constructor is used
		// as the message if the constructor is for a chained exception.  So we append
		// the subexception's message to the errorMsg if there was an exception.
		super(  ((errorMsg == null) ? " " : (errorMsg+": ")) 
				+ 
				((subexception == null) ? "" : 
				 (subexception.getMessage() == null) ? 
				  subexception.toString() : subexception.getMessage())
				,subexception);
		// In the message passed above, the cause's message, or its toString() when that is null,
		// follows errorMsg and ": ". A null errorMsg becomes one space.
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
	public ReceiptException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}
	
	/**
	 * Constructor with just the exception
	 * @param subexception
	 */
	public ReceiptException(Exception subexception) {
		// Throwable then takes the cause's toString() as the message; the error code and SOAP
		// fields stay null.
		super(subexception);
	}

	/**
	 * Constructor with just the errorMsg
	 * @param errorMsg
	 */
	public ReceiptException(String errorMsg) {
		super(errorMsg);
	}

}
