package com.tibco.ax.fw.cfg.common;

import java.util.Map;

/**
 * EventSources Metadata interface for TP plugins.
 */
public interface IEventSourcesMeta {
    // accessors
    /**
     * 
     * @return Map
     */
    public Map getTransports();
    /**
     * 
     * @param name name of the Transport Definition, for e.g. "HTTP"
     * @return TransportDefMeta
     */
    public ITransportDefMeta getTransportByName(final String name);
}
