package com.tibco.ax.fw.cfg.routing;

/**
 * Extracted routing info from a doc.
 * It aggregates info such as from, to, inited, op.
 * 
 *
 */
public interface IRequest extends IRouteEntry {

    /**
     * Request IDs. Used for tracing purposes  
     * @return
     */
    public String getID();
    /**
     * Sets the tracing ID that getID returns.
     */
    public void setID(String id);

    public String toString();
}
