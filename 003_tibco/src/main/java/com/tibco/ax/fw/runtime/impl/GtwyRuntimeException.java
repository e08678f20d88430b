package com.tibco.ax.fw.runtime.impl;

/**
 * The error code defaults to "500" only in the no-argument constructor. The other constructors
 * without a code leave it null.
 */
public class GtwyRuntimeException extends RuntimeException implements RuntimeConstants{
    static final long serialVersionUID = -6122039586624776426L;
    private String mErrorCode;

    /**
     * Present the RuntimeException with default message and error code
     */
    public GtwyRuntimeException() {
    	super("Internal System Error");
    	mErrorCode = "500";
    }
    
    /**
     * Present the RuntimeException with cause but no message or error code
     * 
     * @param cause
     */
    public GtwyRuntimeException(Throwable cause) {
    	super(cause);
    }
    
    /**
     * Present the RuntimeException with message
     * 
     * @param errorMsg
     */
    public GtwyRuntimeException(String errorMsg) {
        super(errorMsg);
    }

    /**
     * Present the RuntimeException with message and cause
     * 
     * @param errorMsg
     * @param cause
     */
    public GtwyRuntimeException(String errorMsg, Throwable cause) {
        super(errorMsg, cause);
    }

    /**
     * Present the RuntimeException with errorCode, errorMgs
     * 
     * @param errorCode
     * @param errorMsg
     */
    public GtwyRuntimeException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.mErrorCode = errorCode;
    }

    /**
     * Present the RuntimeException with errorCode, errorMsg, cause
     * 
     * @param errorCode
     * @param errorMsg
     * @param cause
     */
    public GtwyRuntimeException(String errorCode, String errorMsg, Throwable cause) {
        super(errorMsg, cause);
        this.mErrorCode = errorCode;
    }

    /**
     * May return null; see the constructors.
     */
    public String getErrorCode() {
        return mErrorCode;
    }
}
