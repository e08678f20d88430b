package com.tibco.ax.fw.runtime.jmx;

import com.tibco.ax.fw.util.BCTrace;

/**
 * One controller is cloned per poller, with setPollerName, setKey, then register. The controller
 * is stored under the key. The constants are implicitly static final.
 */
public interface IPollerStatusController {
    /**
     * set Pollername
     * 
     * @param pollerName
     */
    public abstract void setPollerName(String pollerName);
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
     * Update the poller status.
     */
    public abstract void updatePollerStatus(boolean running, boolean hang);
    /**
     * Update the last completed time.
     */
    public abstract void updateLastCompleteTime(long iLastTime);
    /**
     * Destroy the hanging Thread
     * @throws Exception 
     */
    public abstract String destroyTheHangingThread() throws Exception;
}
