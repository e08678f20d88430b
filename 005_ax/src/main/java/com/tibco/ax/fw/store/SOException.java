/*
 * Unchecked root exception for store failures. When it is built with a cause that is an Exception,
 * it also keeps that cause in a separate field so getNestedException can return it. If the cause
 * is an Error or there is no cause, that field stays null.
 */
package com.tibco.ax.fw.store;

/**
 * <p>Root {@link java.lang.RuntimeException} for Store related Exceptions</p>  
 */
public class SOException extends RuntimeException {

    /* -------------------------------------------------------------------------
     *
     * Members
     *
     * ------------------------------------------------------------------------- */

    private Exception m_e;

    /* -------------------------------------------------------------------------
     *
     * Constructors
     *
     * ------------------------------------------------------------------------- */

    public SOException() {
        super();
    }

    public SOException(String message) {
        super(message);
    }

    public SOException(Throwable cause) {
        // Passes an empty message, so getMessage returns "" rather than text taken from the cause.
        this("", cause);
    }

    public SOException(String message, Throwable cause) {
        super(message, cause);
        // A cause that is not an Exception, such as an Error, stays reachable only through
        // getCause.
        if (cause instanceof Exception) {
            m_e = (Exception) cause;
        }
    }
    
    /* -------------------------------------------------------------------------
     *
     * Functions
     *
     * ------------------------------------------------------------------------- */

    /**
     * <p>Get the {@link java.lang.Exception} nested inside this Exception</p>
     * 
     * @return
     */
    public Exception getNestedException() {
        return m_e;
    }
}

// EOF
