/*
 * Runtime exception that carries an error code, actor, detail and SOAP fault code along with its
 * message. The constructors taking an error code pass null for the values they omit and chain to
 * the six-argument constructor; the two single-argument forms leave all four fields null.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class BANotFoundException extends EBMS3RuntimeException{
	private static final long serialVersionUID = -9108761524191662731L;

	public BANotFoundException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}

	public BANotFoundException(String errorCode, String errorMsg, Exception subexception){
		this(errorCode, errorMsg, null, null, null, subexception);
	}

	public BANotFoundException(String errorCode, String errorMsg, String actor, String detail, Exception subexception){
		this(errorCode, errorMsg, null, actor, detail, subexception);

	}

	/**
	 * The message is errorMsg, then ": ", then the cause's message, or its toString when that is
	 * null. "lookup failed" with cause "timeout" gives "lookup failed: timeout"; with no cause it
	 * gives "lookup failed: ".
	 */
	public BANotFoundException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		super((errorMsg==null?" ":errorMsg + ": ") + (subexception==null?"":(subexception.getMessage()==null?subexception.toString():subexception.getMessage())), subexception);
		mErrorCode = errorCode;
		mDetail = detail;
		mActor = actor;
		mSoapFaultCode = soapFualtCode;
	}
	
	public BANotFoundException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}
	
	public BANotFoundException(Exception subexception){
		super(subexception);
	}
	
	public BANotFoundException(String message){
		super(message);
	}

}
