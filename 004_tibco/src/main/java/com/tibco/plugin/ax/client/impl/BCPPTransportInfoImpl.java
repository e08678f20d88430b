package com.tibco.plugin.ax.client.impl;

import com.tibco.plugin.ax.client.BCPPTransportInfo;

/**
 * BCPPTransportInfo implementation
 */
public class BCPPTransportInfoImpl implements BCPPTransportInfo {

    /**
     * @see BCPPTransportInfo#getTransportName()
     */
    public String getTransportName() {
        return tPTName;
    }

    public void setTransportName(String t) {
        tPTName = t;
    }

    /**
     * Each instance holds its own name.
     */
    public String tPTName = null;
}
