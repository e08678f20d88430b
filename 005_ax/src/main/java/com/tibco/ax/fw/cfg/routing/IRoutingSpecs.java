package com.tibco.ax.fw.cfg.routing;

import java.util.Map;

/**
 *
 * IRoutingSpecs
 *
 * this is a wrap of java hash map
 * hence same usage as of a java hash map
 * however with a constraint:
 * you are not allowed
 * to put the pairs whose keys are "smartid" or "cmname"
 *
 */

public interface IRoutingSpecs extends Map{

     /**
      * Reserved keys: callers must not put pairs with these keys, and their values are read
      * through getSmartID and getCmName instead.
      */
     public final static String SMARTID="smartid";
     public final static String CMNAME="cmname";



     /**
     * Get the smart id of the rule
     * @return
     */
    public  String getSmartID();

    /**
     * Get the name of the bc that must be routed to
     * @return
     */
    public String getCmName() ;

    /**
     * behaves as a simple hashtable
     * except that neither cmname nor smartid can be put here
     * @param key
     * @param value
     * @see #getCmName
     * @see #getSmartID
     */
    public void put(String key, String value);

    /**
     * Publish
     */
    public IRoutingSpecs cloneSpecs();

}
