package com.tibco.ax.fw.runtime.transport;

/**
 * An instance of this exception is thrown by message data validation logic
 * (other inner exceptions can be thrown during message data parsing, although).
 */
public class MsgDataValidationError extends RuntimeTransportException {
    /**
     * Fixed serial id so serialized instances stay readable across builds.
     */
    static final long serialVersionUID = 2014029444421930213L;
   /**
    * ctor
    * @param errorMsg the detailed description
    */
    public MsgDataValidationError(String errorMsg) {
        // The superclass supplies the default TRANSPORT_ERROR code.
        super(errorMsg);
    }
    /**
     * ctor
     * @param errorCode the error code
     * @param errorMsg the detailed description
     */
    public MsgDataValidationError(String errorCode, String errorMsg) {
        // A null errorCode is replaced by the default transport error code in the superclass.
        super(errorCode, errorMsg);
    }
    /**
     * ctor
     * @param errorCode the error code
     * @param errorMsg the detailed description
     * @param ex the cause
     */
    public MsgDataValidationError(String errorCode, String errorMsg, Throwable ex) {
        super(errorCode, errorMsg, ex);
    }
    /**
     * ctor
     * @param errorMsg the detailed description
     * @param ex the cause
     */
    public MsgDataValidationError(String errorMsg, Throwable ex) {
        super(errorMsg, ex);
    }
}
