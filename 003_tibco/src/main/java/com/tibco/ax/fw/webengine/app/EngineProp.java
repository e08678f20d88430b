/*
 * Mutable holder that bundles the engine host name, deployment info, security identity, HTTPS
 * cipher settings and trace into one object passed around as engine properties. The constructor
 * sets all five, and each has a plain getter and setter; nothing is checked, so null values are
 * stored as given.
 */
package com.tibco.ax.fw.webengine.app;

import com.tibco.ax.fw.cfg.common.BCHttpsCiphersConstant;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

/**
 * Wrapper for engine properties
 * 
 */

public class EngineProp {

    private String hostName;
    /**
     * Supplies home, temp and web root paths, instance name and cluster settings through
     * IDeploymentInfo.
     */
    private IDeploymentInfo info;
    private Identity id;
    private BCHttpsCiphersConstant ciphers;
    private BCTrace trace;

    public EngineProp(String hostName, IDeploymentInfo info, Identity id,
        BCHttpsCiphersConstant ciphers, BCTrace trace) {
        this.hostName = hostName;
        this.info = info;
        this.id = id;
        this.ciphers = ciphers;
        this.trace = trace;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public Identity getId() {
        return id;
    }

    public void setId(Identity id) {
        this.id = id;
    }

    public BCHttpsCiphersConstant getCiphers() {
        return ciphers;
    }

    public void setCiphers(BCHttpsCiphersConstant ciphers) {
        this.ciphers = ciphers;
    }

    public BCTrace getTrace() {
        return trace;
    }

    public void setTrace(BCTrace trace) {
        this.trace = trace;
    }

    public IDeploymentInfo getInfo() {
        return info;
    }

    public void setInfo(IDeploymentInfo info) {
        this.info = info;
    }
}
