package com.tibco.ax.ebxml.runtime.exception;

/**
 * Base runtime exception carrying an error code and SOAP fault information.
 *
 */
public class EBXMLRuntimeException extends RuntimeException {

	/**
	 * These four fields are protected so subclass constructors can fill all of them. Only the
	 * error code has no setter.
	 */
	protected String mErrorCode;

	protected String mActor;
	
	protected String mDetail;
	
	
	protected String mSoapFaultCode;

	/**
	 * This is fixed so that instances serialized earlier still deserialize.
	 */
	private static final long serialVersionUID = 4196707386494108937L;
	
	/**
	 * Constructor with just the errorMsg
	 * @param errorMsg
	 */
	public EBXMLRuntimeException(String errorMsg) {
		super(errorMsg);
	}
	
	/**
	 * Constructor with just the exception
	 * @param subexception
	 */
	public EBXMLRuntimeException(Exception subexception) {
		super(subexception);
	}


	/**
	 * Constructor with errorMsg and exception
	 * @param errorMsg
	 * @param subexception
	 */
	public EBXMLRuntimeException(String errorMsg, Exception subexception) {
		super(errorMsg, subexception);
	}
	
	/**
	 * Constructor with errorCode, errorMsg and exception
	 * @param errorCode
	 * @param errorMsg
	 * @param subexception
	 */
	public EBXMLRuntimeException(String errorCode, String errorMsg, Exception subexception) {
		super(errorMsg, subexception);
		// Only this constructor sets the error code. The others leave it null, along with actor,
		// detail and fault code.
		mErrorCode = errorCode;
	}
	
	public String getErrorCode() {
		return mErrorCode;
	}

	public String getActor() {
		return mActor;
	}

	public void setActor(String actor) {
		this.mActor = actor;
	}

	public String getDetail() {
		return mDetail;
	}

	public void setDetail(String detail) {
		this.mDetail = detail;
	}

	public String getSoapFaultCode() {
		return mSoapFaultCode;
	}

	public void setSoapFaultCode(String soapFaultCode) {
		this.mSoapFaultCode = soapFaultCode;
	}
}
