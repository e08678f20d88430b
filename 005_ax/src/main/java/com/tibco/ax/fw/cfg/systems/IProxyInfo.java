package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCSmtpsSecureConstant;
import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * This interface defines proxy configuration. It has host, port, credentials
 * and flavor properties.
 */

public interface IProxyInfo extends IStoreItem {

    /**
     * Returns the server that owns this proxy entry.
     */
    public IServerInfo getServerInfo();

    public String getHost();

    public void setHost(String hostTmp);

    /**
     * The port is stored as a String, and getPortAsInt gives it as an int. setPort takes the
     * String form.
     */
    public int getPortAsInt();

    public String getPort();

    public void setPort(String portTmp);

    public String getUsername();

    public void setUsername(String unameTmp);

    /**
     * The password is returned as a plain String, in the same form that setPassword takes.
     */
    public String getPasswordAsString();

    public void setPassword(String pswdTmp);

    /**
     * This method returns flavor of the Proxy.
     * 
     * @return BCProxyType
     */
    public BCProxyType getProxyFlavor();

    /**
     * The certificate name is independent of host and credentials. The secure mode below applies
     * to SMTPS.
     */
    public void setCertName(String certName);

    public String getCertName();

    /**
     * This method sets secure mode of the SMTPS.
     * 
     * @param secureMode
     *            the secure mode
     */
    public void setSecureMode(BCSmtpsSecureConstant secureMode);

    /**
     * Returns the secure mode of the SMTPS.
     * 
     * @return BCSmtpsSecureConstant
     */
    public BCSmtpsSecureConstant getSecureMode();

}
