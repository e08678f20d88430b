package com.tibco.ax.fw.cfg.routing;

import java.io.Serializable;

/**
 * Represents any routing decision.
 * @see com.tibco.ax.fw.cfg.routing.IDecision
 * @see com.tibco.ax.fw.cfg.routing.pub.IPublicDecision
 * 
 *
 */
public interface IGenDecision extends java.io.Serializable{
    /**
     * Get the Smart ID of the decision
     * @return
     */
    public String getSmartID();

    /**
     * Get the Serial number of the entry that generated
     * this decision.
     * @return
     */
    public int getEntrySerial(); 
}
