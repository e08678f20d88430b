package com.tibco.ax.fw.runtime.inbound.transport;

import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;

/**
 * An exception for gateway transport errors
 *
 */
public class GtwyTransportException
    extends RuntimeTransportException {

    /**
     * Default error code
     */
    public static final String ERRC_TRGTWY_DEFAULT = "GTWY-TRANSPORT_ERROR";

    /**
     * Create a GtwyTransportException with the default error code.
     * @param errorMsg error message
     * @param cause the exception which it wraps
     */
    public GtwyTransportException(String errorMsg, Throwable cause) {
	// Wraps a cause under the fixed code ERRC_TRGTWY_DEFAULT, so callers reading the code cannot
	// tell these errors apart.
	super(ERRC_TRGTWY_DEFAULT, errorMsg, cause);
    }

    /**
     * Create a GtwyTransportException based on an error code and an error message.
     * @param errorCode error code (exception identifier)
     * @param errorMsg error message
     */
    public GtwyTransportException(String errorCode, String errorMsg) {
	// The caller chooses the code and no cause is kept; the default code is not applied here.
	super(errorCode, errorMsg);
    }

    /**
     * Create a GtwyTransportException based on an error message.
     * @param errorMsg error message
     */
    public GtwyTransportException(String errorMsg) {
	// Message only; the error code is whatever the superclass assigns.
	super(errorMsg);
    }
}
