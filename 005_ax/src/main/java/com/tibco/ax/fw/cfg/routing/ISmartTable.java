package com.tibco.ax.fw.cfg.routing;

/**
 * Abstract the routing part of the SmartRouter service container.
 * This Routing table makes a correlation between an incoming request
 * and an outgoing cm.
 *
 * Requests include the notion of 
 * from/to/inited/op/protocol.
 * 
 *
 */
public interface ISmartTable {

    /**
     * 'any' wildcard
     */
    public final static String ANYTHING ="*";


    /**
     * Creates a routing table entry from the five request fields, in the same order as
     * createRequest; pass ANYTHING for a field that should match any value.
     */
    public IRouteEntry createEntry(String prot, String from, String to, String inited, String op);

    /**
     * create a request object with given attributes.
     * Used by clients that interact with the smart table by invoking
     * its getRoute
     * 
     * @see com.tibco.ax.fw.cfg.routing.pub.IPublicSmartTable#getRoute
     * @param prot
     * @param from
     * @param to
     * @param inited
     * @param op
     * @return
     */
    public IRequest createRequest(String prot, String from, String to, String inited, String op);


    /**
     * The main method that drives the smart table:
     * returns the routing decision for a request
     * @param t
     * @return
     */
    public IDecision getRoute(IRequest t);

   

}
