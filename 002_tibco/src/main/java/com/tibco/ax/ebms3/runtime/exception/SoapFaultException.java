/*
 * Runtime exception holding an error code, actor, detail and SOAP fault code. The shorter
 * error-code constructors chain to the six-argument one, supplying null for the values they lack.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class SoapFaultException extends EBMS3RuntimeException{
	private static final long serialVersionUID = 6495297345288135864L;

	public SoapFaultException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}

	public SoapFaultException(String errorCode, String errorMsg, Exception subexception){
		this(errorCode, errorMsg, null, null, null, subexception);
	}

	public SoapFaultException(String errorCode, String errorMsg, String actor, String detail, Exception subexception){
		this(errorCode, errorMsg, null, actor, detail, subexception);
	}

	/**
	 * The message joins errorMsg and ": " with the cause's message, falling back to
	 * cause.toString() when that message is null. "fault" plus cause "x" gives "fault: x". Without
	 * a cause, the result keeps the trailing ": ".
	 */
	public SoapFaultException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		super((errorMsg==null?" ":errorMsg + ": ") + (subexception==null?"":(subexception.getMessage()==null?subexception.toString():subexception.getMessage())), subexception);
		mErrorCode = errorCode;
		mDetail = detail;
		mActor = actor;
		mSoapFaultCode = soapFualtCode;
	}

	public SoapFaultException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}

	public SoapFaultException(Exception subexception){
		super(subexception);
	}

	public SoapFaultException(String message){
		super(message);
	}
}
