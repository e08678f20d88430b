/*
 * Holds a name string and the two property keys for the poller's interval and enabled switch.
 */
package com.tibco.ax.fw.db;

public interface SFConstants {
    public final static String STD_SFWS = "SFWS";
    public final static String PROP_SEQ_POLLINTERVAL    = "bc.sfws.poller.pollingInterval";
    public final static String PROP_SEQ_POLLENABLED     = "bc.sfws.poller.enabled";

}
