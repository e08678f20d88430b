package com.tibco.ax.fw.webengine.app;

import com.tibco.security.AXSecurityException;

import java.io.IOException;

/**
 * This interface provides a generic hook for engine-hosted apps to host their
 * own listeners.
 * 
 */

public interface ISocketListener {

    public void activate(String name) throws IOException, InterruptedException,
        AXSecurityException;

    /**
     * Can throw IOException while the listener shuts down.
     */
    public void deactivate() throws IOException;

    public ISocketProcessor getProcessor();

    /**
     * streamId is the value IWebRequest.getStreamId returns.
     */
    public void cancelSocketById(String streamId);
}
