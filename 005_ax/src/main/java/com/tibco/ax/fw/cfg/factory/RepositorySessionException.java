package com.tibco.ax.fw.cfg.factory;

import com.tibco.ax.fw.cfg.common.BCObjectModelException;

/** 
 * Configuration session exception, for use of a session that is already closed.
 */
public class RepositorySessionException
    extends BCObjectModelException
{
    //  ------------------------------------------------------------------------
    //  Public methods.
    //  ------------------------------------------------------------------------
    
    /**
     * Constructor.
     */
    public RepositorySessionException() {
        // The message is fixed; this exception is raised when a session that is already closed is
        // used again.
        super( "Session already closed, cannot be used" );
    }
}
