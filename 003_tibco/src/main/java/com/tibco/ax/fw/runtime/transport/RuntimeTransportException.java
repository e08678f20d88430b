package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.runtime.impl.GtwyException;

/**
 * An instance of this exception is thrown by the transport layer for general
 * transport layer errors. It is an extending GTWY exception.
 */
public class RuntimeTransportException extends GtwyException {
    /**
     * Fixed serial id so serialized instances stay readable across builds.
     */
    static final long serialVersionUID = -5240896692048934658L;
    /**
     * Error code used when none is given or the given one is null.
     */
    public static final String ERRC_TR_DEFAULT = "TRANSPORT_ERROR";
    /**
     * ctor
     * @param errorMsg the detailed description
     */
    public RuntimeTransportException(String errorMsg){
        // Constructors without an error code always use ERRC_TR_DEFAULT.
        super(RuntimeTransportException.ERRC_TR_DEFAULT, errorMsg);
    }
    /**
     * ctor
     * @param errorMsg the detailed description
     * @param cause the cause of the exception
     */
    public RuntimeTransportException(String errorMsg, Throwable cause) {
    	super(RuntimeTransportException.ERRC_TR_DEFAULT, errorMsg, cause);
    }
    /**
     * ctor
     * @param errorCode the error code
     * @param errorMsg the detailed description
     */
    public RuntimeTransportException(String errorCode, String errorMsg) {
        // A null error code is never passed up; it is replaced by ERRC_TR_DEFAULT.
        super((errorCode == null) ? RuntimeTransportException.ERRC_TR_DEFAULT :
        	errorCode, errorMsg);
    }
    /**
     * ctor
     * @param errorCode the error code
     * @param errorMsg the detailed description
     * @param cause the cause of the exception
     */
    public RuntimeTransportException(String errorCode, String errorMsg,
    		Throwable cause) {
    	// Same null replacement as the two-argument form, with the cause kept.
    	super((errorCode == null) ? RuntimeTransportException.ERRC_TR_DEFAULT :
        	errorCode, errorMsg, cause);
    }
}
