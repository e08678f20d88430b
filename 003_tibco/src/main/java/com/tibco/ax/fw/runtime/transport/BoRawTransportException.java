package com.tibco.ax.fw.runtime.transport;

/**
 * A BoTransportException carrying the BoRawMessage it relates to.
 */
public class BoRawTransportException extends BoTransportException {

    /**
     * The message being handled when the error occurred. It is null if the constructor received
     * null.
     */
    private BoCommunicator.BoRawMessage msg;
    
    /**
     * 
     * @param errorCode Error Code
     * @param errorMsg Error Message
     * @param cause Original Throwable as a cause of this one
     * @param msg The BoRawMessage associated with this Exception
     */
    public BoRawTransportException(String errorCode, String errorMsg, Throwable cause, BoCommunicator.BoRawMessage msg) {
        super(errorCode, errorMsg, cause);
        this.msg = msg;
    }

    /**
     * Default BoRawMessageTransportException error code
     * 
     * @param errorMsg Error Message
     * @param cause Original Throwable as a cause of this one
     * @param msg The BoRawMessage associated with this Exception
     */
    public BoRawTransportException(String errorMsg, Throwable cause, BoCommunicator.BoRawMessage msg) {
        // Uses the default code "BO-TRANSPORT_ERROR" from BoTransportException.
        super(ERRC_TRBO_DEFAULT, errorMsg, cause);
        this.msg = msg;
    }
    
    /**
     * 
     * @param errorCode Error Code
     * @param errorMsg Error Message
     * @param msg The BoRawMessage associated with this Exception
     */
    public BoRawTransportException(String errorCode, String errorMsg, BoCommunicator.BoRawMessage msg) {
        // Built without a cause.
        super(errorCode, errorMsg);
        this.msg = msg;
    }

    /**
     * Default BoRawMessageTransportException error code
     * 
     * @param errorMsg Error Message
     * @param msg The BoRawMessage associated with this Exception
     */
    public BoRawTransportException(String errorMsg, BoCommunicator.BoRawMessage msg) {
        // No code is passed, so the superclass constructor decides it.
        super(errorMsg);
        this.msg = msg;
    }
    
    /**
     * Gives the handler the message that failed, not just the error text.
     */
    public BoCommunicator.BoRawMessage getRawMessage() {
        return msg;
    }
}
