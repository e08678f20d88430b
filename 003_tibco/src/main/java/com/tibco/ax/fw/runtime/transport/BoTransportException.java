package com.tibco.ax.fw.runtime.transport;

/**
 * Transport error that carries an error code along with the message.
 */
public class BoTransportException extends RuntimeTransportException {
    /**
     * Fixed value for serialization compatibility. Changing it makes earlier serialized instances
     * unreadable.
     */
    static final long serialVersionUID = 3593700907497955719L;
    /**
     * Code used by the constructors here and in BoRawTransportException that take no explicit
     * code.
     */
    public final static String ERRC_TRBO_DEFAULT = "BO-TRANSPORT_ERROR";

    /**
     * 
     * @param errorCode error code
     * @param errorMsg error message
     * @param cause Throwable causing this exception
     */
    public BoTransportException(String errorCode, String errorMsg, Throwable cause) {
        super(errorCode, errorMsg, cause);
    }

    /**
     * Default BoTransportException error code
     * 
     * @param errorMsg error message
     * @param cause Throwable causing this exception
     */
    public BoTransportException(String errorMsg, Throwable cause) {
        super(ERRC_TRBO_DEFAULT, errorMsg, cause);
    }

    /**
     * 
     * @param errorCode error code
     * @param errorMsg error message
     */
    public BoTransportException(String errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    /**
     * Default BoTransportException error code
     * 
     * @param errorMsg error message
     */
    public BoTransportException(String errorMsg) {
        // Unlike the others, this leaves the code to RuntimeTransportException instead of
        // ERRC_TRBO_DEFAULT.
        super(errorMsg);
    }
}
