package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.webengine.ddtp.TunnelDescriptor;

import java.io.InputStream;

/**
 * Applications that support data tunnels need to implement this if public services shall
 * forward the tunnel to the application for fulfillment.
 * 
 */

public interface ITunnelProvider {
//  returns a tunnel descriptor
    public abstract TunnelDescriptor addTunnel(String tunnelId, long rcvdBytes,
        InputStream data, boolean isFile) throws WebEngineException;

    /**
     * Looked up by the same tunnelId given to addTunnel.
     */
    public abstract TunnelDescriptor getTunnel(String tunnelId);

    /**
     * Both removal and kill take only the id, and either can fail with WebEngineException.
     */
    public abstract void removeTunnel(String tunnelId) throws WebEngineException;

    public abstract void killTunnel(String tunnelId) throws WebEngineException;

    /**
     * A single sender address for the provider, not one per tunnel.
     */
    public abstract String getSenderAddress();

}
