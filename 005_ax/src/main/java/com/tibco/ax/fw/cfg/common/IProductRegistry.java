package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import java.util.List;

import org.w3c.dom.Element;

/**
 * Keeps BC entries and per-plugin entries in separate histories, each entry added with a
 * BCInstallType.
 */
public interface IProductRegistry {

    // attributes
    public IInstallationInfo getLastBCEntry();

    /**
     * History lists are raw List; this interface fixes no element type.
     */
    public List getBCHistory();

    // ops
    public void addBCEntry(BCProductInfo p, BCInstallType installType);

    // utils
    public IInstallationInfo getLastPluginEntry(String pluginName);

    public List getPluginHistory(String pluginName);

    public void addPluginEntry(BCProductInfo p, BCInstallType installType);

    public void removeAll();
    
    /**
     * Exports this registry into the given element.
     * @param into the target element
     * @param desc the XDesc
     * @return Element 
     * @throws B2BException
     */
    public Element exp(final Element into, final XDesc desc) throws B2BException;
}
