package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.util.B2BException;

import javax.xml.stream.XMLStreamReader;

/**
 * 
 * Interface IItemCatalog - represents all IItemConstraintGroup for a given catalog.
 */
public interface IItemCatalog {
    /**
     * Resets all the items removing all persisted  data.
     * 
     */
    public void resetItems();
    
    /**
     * XMLStreamException is checked and not declared here, so implementations must wrap stream
     * errors in B2BException.
     */
    public void imp(final XMLStreamReader in, final IDesc idef) throws B2BException;
}
