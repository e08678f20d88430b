/*
 * Declares one stored LDAP connection entry, an IStoreItem that links back to its IServerInfo and
 * carries host, port, bind DN, password, priority, certificate name, an LdapCategory flavor,
 * secure, enabled and read-only flags, and a list of search parameters.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * This interface defines LDAP service configuration
 * 
 * It has host port, secure, and other configuration properties
 */

public interface ILdapInfo extends IStoreItem {

    public static final String DUMMY_LDAP = "BCDB";

    public void setPasswd(String passwd);

    public String getPasswd();

    public IServerInfo getServerInfo();

    public String getHost();

    public void setHost(String host);

    /**
     * Port, priority and the three flags each have a text getter plus a typed getter, while
     * setPort takes text and the other setters take int or boolean.
     */
    public int getPortAsInt();

    public String getPort();

    public void setPort(String port);

    public String getBindDn();

    public void setBindDn(String dn);

    public void setPriority(int priority);

    public String getPriority();

    public int getPriorityAsInt();

    public void setIsSecure(boolean isSecure);

    public String getIsSecure();

    public boolean getIsSecureAsBoolean();

    public void setIsEnabled(boolean isEnabled);

    public String getIsEnabled();

    public boolean getIsEnabledAsBoolean();

    public void setIsReadOnly(boolean isReadOnly);

    public String getIsReadOnly();

    public boolean getIsReadOnlyAsBoolean();

    public void setCertName(String certName);

    public String getCertName();

    public LdapCategory getFlavor();

    public void setFlavor(LdapCategory bcldapTargetCategory);

    public ILdapSearchParamList getSearchParamList();

}
