package com.tibco.ax.fw.cfg.routing;

import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * Any routing entry. Used by both private and public interface
 * @see IRouteEntry
 * @see com.tibco.ax.fw.cfg.routing.pub.IPublicRouteEntry
 * 
 *
 */
public interface IGenRouteEntry extends java.io.Serializable{

    /**
     * true if the entry is enabled.
     * @see #setEnabled
     * @return
     */
    public boolean isEnabled();
    /**
     * Change the current enabled status of an entry.
     * @param enabled
     */
    public void setEnabled(boolean enabled);

    /**
     * Get the serial number of the entry
     * @return
     */
    public int getSerial();

    /**
     * Export the entry into the given parent element
     * @param parentElement
     * @param xdesc
     * @return
     */
    public Element exp(Element parentElement, XDesc xdesc) throws B2BException;
    
}
