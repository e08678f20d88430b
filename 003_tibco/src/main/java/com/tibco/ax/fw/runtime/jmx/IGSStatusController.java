package com.tibco.ax.fw.runtime.jmx;

import com.tibco.ax.fw.util.BCTrace;

/**
 * JmxServiceContext clones one controller per gateway and calls setGSName, setKey, then register
 * in that order. It stores the controller in a static table under the key. SUCCESS and UNSUCCESS
 * are implicitly static final.
 */
public interface IGSStatusController {
    /**
     * set GS name
     * 
     * @param gSName
     */
    public abstract void setGSName(String gSName);
    /**
     * set Key
     * 
     * @param key
     */
    public abstract void setKey(String key);
    /**
     * Register to system
     * 
     * @param ctx
     * @param trace
     */
    public abstract void register(JmxServiceContext ctx, BCTrace trace);
    /**
     * Successfully String
     */
    public static String SUCCESS = "Successfully";
    /**
     * Unsuccessfully String
     */
    public static String UNSUCCESS = "Unsuccessfully";
    /**
     * Update the last heartbeat info.
     */
    public abstract void updateLastHeartbeatInfo(String time);
    /**
     * Update the inbound received.
     */
    public abstract void updateTransportInboundReceived(String transportName, Double value);
    /**
     * Update the GS instance state.
     */
    public abstract void updateGatewayInstanceState(String state);
    /**
     * Start the services
     * @throws Exception
     */
    public abstract String startServices() throws Exception;
    /**
     * Stop the services
     * @throws Exception
     */
    public abstract String stopServices() throws Exception;
    /**
     * Shutdown the instance
     * @throws Exception
     */
    public abstract String shutdownInstance() throws Exception;


}
