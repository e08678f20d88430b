/*
 * Runtime message-handling error that passes an optional error code, a message and an optional
 * cause straight to the matching GtwyRuntimeException constructor.
 */
package com.tibco.ax.fw.runtime.impl;

public class MessageException extends GtwyRuntimeException {
	static final long serialVersionUID = 487369265442674758L;
	
    public MessageException( String errorCode, String errorMsg ) {
	super( errorCode, errorMsg );
    }
    
    public MessageException( String errorCode, String errorMsg, Throwable ex ) {
	super( errorCode, errorMsg, ex );
    }

    public MessageException( String errorMsg, Throwable ex ) {
	super( errorMsg, ex );
    }
}
