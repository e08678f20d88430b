/*
 * Tomcat connector that remembers the host name and port type it was set up for. Any failure
 * during init or start is rethrown as a LifecycleException whose message ends with host:port/type,
 * and is kept for getLastException. The host name is also the connector's bind address, and
 * getSecureCa and toString both derive from the port type.
 */
package com.tibco.ax.fw.webengine.app;

import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.coyote.ProtocolHandler;
import org.apache.coyote.http11.AbstractHttp11JsseProtocol;
import org.apache.tomcat.util.net.SSLImplementation;


public class BcConnector
    extends Connector implements WebConstants {

//  flag indicating connector has actually started
    private boolean ready = false;
    private String hostName;
    private PortType portType;
    /**
     * Most recent wrapped init or start failure; this class sets it on failure and never clears
     * it.
     */
    private Exception lastException;

    @Override
    public void initInternal() throws LifecycleException {
        try {
            // Resolves the configured SSL implementation before the parent init, so a name that
            // cannot be loaded raises here with host and port attached; the same name is then
            // given to a JSSE HTTP/1.1 handler.
            SSLImplementation.getInstance((String) getAttribute("SSLImplementation"));
            ProtocolHandler ch = getProtocolHandler();
            if (ch != null && ch instanceof AbstractHttp11JsseProtocol<?>) {
                ((AbstractHttp11JsseProtocol<?>) ch).setSslImplementationName((String) getAttribute("SSLImplementation"));
            }

            super.initInternal();
        }
        catch(Exception e) {
            String msg = getHostName() + ":" + getPort() + "/" + portType;
            LifecycleException le = new LifecycleException(e.getMessage() + ": " + msg, e);
            lastException = le;
            throw le;
        }
    }

    @Override
    public void startInternal() throws LifecycleException {
        try {
            super.startInternal();
        }
        catch(Exception e) {
            String msg = getHostName() + ":" + getPort() + "/" + portType;
            LifecycleException le = new LifecycleException(e.getMessage() + ": " + msg, e);
            lastException = le;
            throw le;
        }
    }

    void setReady(boolean ready) {
        this.ready = ready;
    }

    boolean isReady() {
        return ready;
    }

    PortType getPortType() {
        return portType;
    }

    void setPortType(PortType portType) {
        this.portType = portType;
    }

    String getHostName() {
        return hostName;
    }

    void setHostName(String hostName) {
        this.hostName = hostName;
        // Also sets Tomcat's address property, so the connector binds to this host.
        setProperty("address", hostName);
    }

    @Override
    public String toString() {
        String s = super.toString();
        return s + " [" + portType + "]";
    }

//  return true if this connector serves the secure client authenticate port; otherwise, return false
    public boolean getSecureCa() {
        if (PortType.PORT_SECURE_CA == portType) {
            return true;
        }
        else {
            return false;
        }
    }

    public Exception getLastException() {
        return lastException;
    }
}
