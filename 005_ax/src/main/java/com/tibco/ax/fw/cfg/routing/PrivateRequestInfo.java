package com.tibco.ax.fw.cfg.routing;

/**
 * Holds the five request fields passed to the constructor; there are no setters, so they never
 * change after construction.
 */
public class PrivateRequestInfo {

    
    private String proto;
    private String from;
    private String to;
    private String inited;
    private String op;

    /**
     * No argument is checked; a null is kept and returned by the matching getter. proto is read
     * back through getProtocol and op through getOperation.
     */
    public PrivateRequestInfo(String proto, String from, String to, String inited, String op){
        this.proto=proto;
        this.from=from;
        this.to=to;
        this.inited=inited;
        this.op=op;
    }

    /**
     * Get the protocol info of the Request
     * @return
     */
    public String getProtocol() {
       return proto;
    }

    /**
     *  Get the from info of the Request
     * @return
     */
    public String getFrom() {
       return from;
    }

    /**
     * Get the to info of the Request
     * @return
     */
    public String getTo() {
      return to;
    }

    /**
     * Get the inited info of the Request
     * @return
     */
    public String getInited() {
       return inited;
    }

    /**
     * Get the operation info of the Request
     * @return
     */
    public String getOperation() {
        return op;
    }
}
