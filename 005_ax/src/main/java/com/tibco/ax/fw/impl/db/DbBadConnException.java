package com.tibco.ax.fw.impl.db;

/**
 * A customized DB connection exception class (that extends {@link DbException}). 
 *
 */
public class DbBadConnException extends DbException {
    /**
     * Constructs a <code>DbBadConnException</code> with the specified exception.
     * 
     * @param cause  The cause (which is saved for later retrieval as well) of this exception.
     */    
    public DbBadConnException(Exception cause) {
        // Wraps only the cause; no message of its own is set here.
        super(cause);
    }
}
