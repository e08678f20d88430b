package com.tibco.ax.fw.cfg.routing;

/**
 * An entry of the routing table.
 * 
 *
 */
public interface IRouteEntry extends IGenRouteEntry{

    /**
     * Direction values for a route entry; ANYTHING is the same wildcard string as
     * ISmartTable.ANYTHING.
     */
    public final static String INBOUND="inbound";
    public final static String OUTBOUND="outbound";
    public final static String ANYTHING="*";

    /**
     * Create a protocol spec map
     * @return the created protocol spec
     */
    public IProtocolSpecs createProtocolSpec();

    /**
     * Create the routing specs within this route entry
     * @return
     */
    public IRoutingSpecs createRoutingSpec();

    /**
     * Set a ProtocolSpecs map within this route entry
     * @param protocolSpecs
     */
    public void setProtocolSpecs(IProtocolSpecs protocolSpecs);

    /**
     * Retrieve protocol specs map, nested within this route entry
     * @return
     */
    public IProtocolSpecs getProtocolSpecs();

    /**
     * Get all routing specs, nested within this route entry
     * @return
     */
    public IRoutingSpecs getRoutingSpec();

    /**
     * Set all routing specs, nested within this route entry
     * @param routingSpecs
     */
    public void setRoutingSpecs(IRoutingSpecs routingSpecs);
    
    /**
     * The five request fields an entry is matched on, in the order ISmartTable.createEntry and
     * createRequest take them: protocol, from, to, inited, op.
     */
    public String getProt();
  public String getFrom();
  public String getTo();
  public String getInited();
  public String getOp(); 

  /**
   * Setters for the same five fields.
   */
  public void setProt(String prot);
  public void setFrom(String from);
  public void setTo(String to);
  public void setInited(String inited);
  public void setOp(String op); 
  
  /**
   * Cloned version of the entry
   * @return cloned version of the entry
   */
  public IRouteEntry cloneEntry();

}
