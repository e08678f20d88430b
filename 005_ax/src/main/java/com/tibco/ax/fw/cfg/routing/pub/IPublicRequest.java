package com.tibco.ax.fw.cfg.routing.pub;

import com.tibco.ax.fw.util.BCTrace;

import java.util.Map;

/**
 * IPublicRequest
 * One of the elements of IPublicSmartTable itf.
 * 
 *
 */
public interface IPublicRequest {

	
	
	/**
	 * Get all the transaction attributes found in this request
	 * @return
	 */
	public IAttribute[] getAttributes();
	
	/**
	 * An external token that can be used to correlate
	 * request with decision.
	 * @param id
	 */
	public void setTransactionID(String id);
	
	/**
	 * Get the transaction ID previously set
	 * via setTransactionID
	 * @return
	 */
	public String getTransactionID();
    
    /*
     * get the trace to which the routing decisions
     * (eventually made from this PublicRequest) 
     * will be logged to
     */
    public BCTrace getTrace() ;
    
    /**
     * Add a dynamic attribute to this request
     * 
     * @param attr
     */
    public void addAttribute(IAttribute attr);
    
    /** 
     * Remove all the attributes of this request
     */
    public void removeAllAttributes();
    
    
    /**
     * Keyed by attribute name with IAttribute values; being a Map, it can hold only one attribute
     * per name even if getAttributes returns more.
     */
    public Map getNameAttributeMap();
}
