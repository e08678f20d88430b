/*
 * Runtime exception carrying an error code, actor, detail and SOAP fault code, plus the bare
 * errorMsg kept separately as a description. The shorter error-code constructors pass null for
 * what they omit and chain to the six-argument constructor.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class InternalErrorException extends EBMS3RuntimeException{
	private static final long serialVersionUID = 1029388010473987570L;
	/**
	 * Holds errorMsg as passed, without the cause text that the exception message appends. It is
	 * null when the exception is built through either one-argument constructor.
	 */
	private String description; 

	public InternalErrorException(String errorCode, String errorMsg) {
		this(errorCode, errorMsg, null, null, null, null);
	}

	public InternalErrorException(String errorCode, String errorMsg, Exception subexception){
		this(errorCode, errorMsg, null, null, null, subexception);
	}

	public InternalErrorException(String errorCode, String errorMsg, String actor, String detail, Exception subexception){
		this(errorCode, errorMsg, null, actor, detail, subexception);
	}

	public InternalErrorException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail, Exception subexception) {
		// The message is errorMsg + ": " + the cause's message, or cause.toString() when that
		// message is null. For example, "disk" with cause "full" gives "disk: full", and with no
		// cause "disk: ".
		super((errorMsg==null?" ":errorMsg + ": ") + (subexception==null?"":(subexception.getMessage()==null?subexception.toString():subexception.getMessage())), subexception);
		mErrorCode = errorCode;
		mDetail = detail;
		mActor = actor;
		mSoapFaultCode = soapFualtCode;
		this.description = errorMsg;
	}

	public InternalErrorException(String errorCode, String errorMsg, String soapFualtCode, String actor, String detail) {
		this(errorCode, errorMsg, soapFualtCode, actor, detail, null);
	}

	public InternalErrorException(Exception subexception){
		super(subexception);
	}

	public InternalErrorException(String message){
		super(message);
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}
}
