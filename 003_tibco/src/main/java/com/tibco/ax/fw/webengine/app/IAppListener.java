/*
 * Engine-hosted application listener. On top of the ISocketListener lifecycle it adds a name, a
 * no-argument activate and a settable socket processor. It also has ways to move its plain, secure
 * and client-certificate connectors to new ports and to read the current ports.
 */
package com.tibco.ax.fw.webengine.app;

import com.tibco.security.AXSecurityException;

import java.io.IOException;

/**
 * Describes an engine application
 * 
 */

public interface IAppListener
    extends ISocketListener {

    public String getName();

    public void activate() throws IOException, InterruptedException, AXSecurityException;

    public void setProcessor(ISocketProcessor sp);

    public void moveAppConnector(int newPlainPort, int newSecurePort) throws WebEngineException;

    /**
     * Variant that carries a secureClientAuth flag with the new ports; the single-connector moves
     * below come in the same two forms.
     */
    public void moveAppConnector(int newPlainPort, int newSecurePort, boolean secureClientAuth)
        throws WebEngineException;

    public void moveSecureConnector(int newPort) throws WebEngineException;

    public void movePlainConnector(int newPort) throws WebEngineException;

    public void moveSecureConnector(int newPort, boolean secureClientAuth)
        throws WebEngineException;

    public void movePlainConnector(int newPort, boolean secureClientAuth)
        throws WebEngineException;

    public void enableAppConnector(int portType, boolean forceRestart) throws WebEngineException;

//  getters for each port
    public int getPlainPort();

    public int getSecurePort();

    public int getSecureCaPort();
}
