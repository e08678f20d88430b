/*
 * Runtime exception carrying an error code, actor, detail and SOAP fault code. The constructors
 * that take an error code chain to the six-argument one with null for omitted values; the
 * one-argument forms set none of these fields.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class StaleOrInvalidMsgException extends EBMS3RuntimeException{
	private static final long serialVersionUID = 1029388010473987570L;

	public StaleOrInvalidMsgException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}

	public StaleOrInvalidMsgException(String errorCode, String errorMsg, Exception subexception){
		this(errorCode, errorMsg, null, null, null, subexception);
	}

	public StaleOrInvalidMsgException(String errorCode, String errorMsg, String actor, String detail, Exception subexception){
		this(errorCode, errorMsg, null, actor, detail, subexception);
	}

	/**
	 * The message is errorMsg + ": " + the cause text, where the cause text is its message or, if
	 * that is null, its toString. "stale" with cause "expired" yields "stale: expired". A null
	 * errorMsg yields " " in front of the cause text.
	 */
	public StaleOrInvalidMsgException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		super((errorMsg==null?" ":errorMsg + ": ") + (subexception==null?"":(subexception.getMessage()==null?subexception.toString():subexception.getMessage())), subexception);
		mErrorCode = errorCode;
		mDetail = detail;
		mActor = actor;
		mSoapFaultCode = soapFualtCode;
	}

	public StaleOrInvalidMsgException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}

	public StaleOrInvalidMsgException(Exception subexception){
		super(subexception);
	}

	public StaleOrInvalidMsgException(String message){
		super(message);
	}
}
