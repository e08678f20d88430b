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
     * Static, so one name is shared by every instance and subclass; setting it anywhere changes it
     * for all.
     */
    public static String tPTName = null;
}
