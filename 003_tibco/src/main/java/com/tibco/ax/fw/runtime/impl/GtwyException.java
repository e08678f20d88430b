package com.tibco.ax.fw.runtime.impl;

public class GtwyException extends Exception {

	static final long serialVersionUID = -1024866045610977790L;

	/**
	 * Null when built with a constructor that takes no error code.
	 */
	private String mErrorCode;

	/**
     * Present the Exception with errorCode, errorMgs
     * 
     * @param errorCode
     * @param errorMsg
     */
	public GtwyException(String errorCode, String errorMsg) {
		super(errorMsg);
		this.mErrorCode = errorCode;
	}

    /**
     * Present the Exception which has a nested Exception with errorCode, errorMsg, cause
     * 
     * @param errorCode
     * @param errorMsg
     * @param cause
     */
	public GtwyException(String errorCode, String errorMsg, Throwable cause) {
		super(errorMsg, cause);
		this.mErrorCode = errorCode;
	}

	public GtwyException(String errorMsg, Throwable cause) {
		super(errorMsg, cause);
	}

	public GtwyException(String errorMsg) {
		super(errorMsg);
	}

	public String getErrorCode() {
		return mErrorCode;
	}
}
