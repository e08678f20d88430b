/*
 * Base runtime exception for this package. It holds an error code, actor, detail, SOAP fault code
 * and node next to the standard message and cause. The fields are protected so that subclasses
 * assign them in their own constructors, and the setters let a catcher fill them in afterwards.
 */
package com.tibco.ax.ebms3.runtime.exception;

public class EBMS3RuntimeException extends RuntimeException {

	protected String mErrorCode;
	protected String mActor;
	protected String mDetail;
	protected String mSoapFaultCode;
	protected String mNode;
	private static final long serialVersionUID = 4196707386494108937L;
	
	public EBMS3RuntimeException(String message) {
		super(message);
	}

	public EBMS3RuntimeException(Exception subexception) {
		super(subexception);
	}

	public EBMS3RuntimeException(String message, Exception subexception) {
		super(message, subexception);
	}

	/**
	 * This is the only constructor here that sets a field. errorMsg becomes the message unchanged,
	 * while actor, detail, fault code and node stay null.
	 */
	public EBMS3RuntimeException(String errorCode, String errorMsg, Exception subexception) {
		super(errorMsg, subexception);
		mErrorCode = errorCode;
	}

	public String getErrorCode() {
		return mErrorCode;
	}
	
	public String getActor() {
		return mActor;
	}

	public void setActor(String actor) {
		mActor = actor;
	}

	public String getDetail() {
		return mDetail;
	}

	public void setDetail(String detail) {
		mDetail = detail;
	}

	public String getSoapFaultCode() {
		return mSoapFaultCode;
	}

	public void setSoapFaultCode(String soapFaultCode) {
		mSoapFaultCode = soapFaultCode;
	}

	/**
	 * @return the mNode
	 */
	public String getmNode() {
		return mNode;
	}

	/**
	 * @param mNode the mNode to set
	 */
	public void setmNode(String mNode) {
		this.mNode = mNode;
	}
	

}
