package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;

/**
 * A customized DB data access exception.
 *
 */
public class DbException extends BCObjectModelException {
    /**
     * Constructs a <code>DbException</code> with the specified exception.
     * 
     * @param cause  The cause (which is saved for later retrieval as well) of this exception.
     */
    public DbException(Exception cause) {
        // Wraps only the cause; no message of its own is set here.
        super(cause);
    }
}
