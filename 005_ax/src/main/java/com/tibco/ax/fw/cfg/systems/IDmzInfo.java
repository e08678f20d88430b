package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITransportsContainer;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;

import java.io.InputStream;
import java.util.Map;

/**
 * This interface defines DMZ deployment configuration.
 */
public interface IDmzInfo extends IStoreItem, ITransportsContainer {

    public IServerInfo getServerInfo();

    public IPrivateKeyCredential getKeyByName(String name);

    public IPrivateKeyCredential getDefaultKey();

    /**
     * The result is a raw Map of credentials. getKeyByName looks up a single entry.
     */
    public Map getKeys();

    /**
     * Builds a credential from a key stream and its password. The caller supplies the stream.
     */
    public IPrivateKeyCredential addKey(String keyName, InputStream is, String pswd);

    /**
     * Adds a credential that has already been built and returns it.
     */
    public IPrivateKeyCredential addKey(IPrivateKeyCredential key);

    /**
     * The key given here is the one that getDefaultKey returns.
     */
    public void setDefaultKey(IPrivateKeyCredential key);

    /**
     * There are two ways to remove a key: by name here, or by instance through removeKey.
     */
    public void removeKeyByName(String keyName);

    public void removeKey(IPrivateKeyCredential key);

    // Socks 4 proxy DMZ level configuration
    public IProxyInfo getSOCKS4Proxy();

    // Socks 5 proxy DMZ level configuration
    public IProxyInfo getSOCKS5Proxy();

    // HTTP proxy DMZ level configuration
    public IProxyInfo getHttpProxy();

    // FTP proxy DMZ level configuration
    public IProxyInfo getFtpProxy();

    // SMTP proxy DMZ level configuration
    public IProxyInfo getSmtpProxy();

    // Socks 4 proxy DMZ level configuration write access
    public void setSOCKS4Proxy(IProxyInfo ppoxy);

    // Socks 5 proxy DMZ level configuration write access
    public void setSOCKS5Proxy(IProxyInfo ppoxy);

    // HTTP proxy DMZ level configuration write access
    public void setHttpProxy(IProxyInfo ppoxy);

    // FTP proxy DMZ level configuration write access
    public void setFtpProxy(IProxyInfo ppoxy);

    // SMTP proxy DMZ level configuration write access
    public void setSmtpProxy(IProxyInfo ppoxy);
}
