package com.tibco.ax.fw.cfg.routing;

import com.tibco.ax.fw.cfg.common.ISmartRouteClient;

/**
 * Represents an internal private routing decision.
 * @see com.tibco.ax.fw.cfg.routing.pub.IPublicDecision
 * 
 *
 */
public interface IDecision extends IGenDecision{
    /**
     * Get the target bus service container
     * @return
     */
    public String getCmName();

    /**
     * Ask for a new decision using a given ISmartRouteClient.
     *
     * The returned IDecision is a new decision.
     * @see com.tibco.ax.fw.cfg.common.ISmartRouteClient
     * @return
     */
    public IDecision recalc(ISmartRouteClient api);



}
