package com.tibco.ax.fw.cfg.routing.pub;

/**
 * Public, editing-side, view of the SmartTable
 * @see com.tibco.ax.fw.cfg.routing.ISmartTable
 * 
 * 
 *
 */
public interface IPublicSmartTable{

   
    
    /**
     * For each public side request a decision will be
     * obtained.
     * @param t
     * @return
     */
    public IPublicDecision  getRoute(IPublicRequest t);


    
    
    
}
