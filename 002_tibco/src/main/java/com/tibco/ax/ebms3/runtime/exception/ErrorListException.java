/*
 * Runtime exception carrying an error code, actor, detail and SOAP fault code. The shorter
 * error-code constructors fill the omitted values with null and chain to the six-argument one.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class ErrorListException extends EBMS3RuntimeException{
	private static final long serialVersionUID = 9028893687714529061L;

	public ErrorListException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}

	public ErrorListException(String errorCode, String errorMsg, Exception subexception){
		this(errorCode, errorMsg, null, null, null, subexception);
	}

	public ErrorListException(String errorCode, String errorMsg, String actor, String detail, Exception subexception){
		this(errorCode, errorMsg, null, actor, detail, subexception);
	}

	/**
	 * The colon is added only when there is a cause, and no space follows it. "bad ref" with cause
	 * "eof" gives "bad ref:eof", while without a cause it gives just "bad ref". A null errorMsg
	 * becomes " ", and the cause's toString stands in when its message is null.
	 */
	public ErrorListException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		super(
				(errorMsg==null?" ":errorMsg) 
				+ (subexception==null?"":(":" + (subexception.getMessage()==null?subexception.toString():subexception.getMessage()))),
				subexception
		);
		mErrorCode = errorCode;
		mDetail = detail;
		mActor = actor;
		mSoapFaultCode = soapFualtCode;
	}

	public ErrorListException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}

	public ErrorListException(Exception subexception){
		super(subexception);
	}

	public ErrorListException(String message){
		super(message);
	}
}
