package com.tibco.ax.fw.runtime.poller;

import com.tibco.ax.fw.runtime.impl.GtwyRuntimeException;

/**
 * The runtime exception thrown from within the poller interface can have an error
 * code. 
 * 
 * 1) The constructors without error-code create a PollerRuntimeException with
 *    a default-error-code
 */
public class PollerRuntimeException extends GtwyRuntimeException {
	
	static final long serialVersionUID = 6134228821839571880L;
	/**
	 * Used by the constructors that take no code; Poller.handleError builds its exception with it.
	 */
	public static final String sDefaultCode = "POLLER_ERROR";
    
    public PollerRuntimeException(String msg) {
    	super(sDefaultCode, msg);
    }
    
    /**
     * The code is passed through unchanged, including null.
     */
    public PollerRuntimeException(String code, String msg) {
        super(code, msg);
    }
    
    public PollerRuntimeException(String code, String msg, Throwable cause) {
        super(code, msg, cause);
    }
    
    public PollerRuntimeException(String msg, Throwable cause) {
    	super(sDefaultCode, msg, cause);
    }
}
