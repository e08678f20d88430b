/*
 * Declares the root configuration of one B2B server as an IContextItem; the other interfaces of
 * this package link back to it through getServerInfo. It exposes deployment and server properties,
 * DMZ, monitoring and inter-component settings, plus keyed collections of JDBC, proxy, LDAP and BO
 * entries, each with get-all, get-by-name, add and remove operations. A platform flavor, prefix
 * and default host participant sit alongside.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IPollerConfig;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.ConfigIX;

import java.util.List;
import java.util.Map;

/**
 * This interface defines B2B server services
 */
public interface IServerInfo extends IContextItem {

    public String getServerPluginDescription();

    public IParticipant getDefaultHost();

    public void setDefaultHost(IParticipant defaultHost);

    /**
     * Deprecated single internal and external LDAP defaults; the other LDAP members here work with
     * named entries, LdapCategory and the internal and external lists instead.
     */
    @Deprecated
    public ILdapInfo getDefaultLdapInternal();

    @Deprecated
    public void setDefaultLdapInternal(ILdapInfo defaultLdapInternal);

    @Deprecated
    public ILdapInfo getDefaultLdapExternal();

    @Deprecated
    public void setDefaultLdapExternal(ILdapInfo defaultLdapExternal);

    /**
     * Two overloads build a message subject, one from an element array plus a suffix, the other
     * from a single string.
     */
    public String formatMsgSubject(String[] elements, String suffix);

    public String formatMsgSubject(String msg);

    public BCPlatformType getSystemFlavor();

    public void setSystemFlavor(BCPlatformType systemFlavor);

    public String getPrefix();

    public void setPrefix(String prefix);

    public Map getSetofPollers();

    public IPollerConfig getPollerByName(String category);

    public IDeploymentProperties getDeploymentProperties();

    public IServerProperties getBcProperties();

    public IDmzInfo getDmzInfo();

    public IMonitoringAndLog getMonAndLog();

    /**
     * Collection getters return raw Maps, so callers cast keys and values; each add method returns
     * an entry typed to its collection.
     */
    public Map getJdbcInfos();

    public IJdbcInfo getJdbcInfoByName(String name);

    public IJdbcInfo addJdbcInfo(String name);

    public IJdbcInfo addJdbcInfo();

    public void removeJdbcInfos();

    public void removeJdbcInfo(IJdbcInfo jdInfo);

    public void removeJdbcInfoByName(String name);

    public Map getProxyInfos();

    public IProxyInfo getProxyInfoByName(String name);

    public IProxyInfo addProxyInfo(String suffix, BCProxyType sS);

    public void removeProxyInfos();

    public void removeProxyInfo(IProxyInfo pInfo);

    public void removeProxyInfoByName(String name);

    public IInterCommInfo getIntercomponentsInfo();

    public void setKeyStoreAlertsEmail(String mailTmp);

    public String getKeyStoreAlertsEmail();

    public String getKeyStoreAlertsEmailFrom();

    public void setKeyStoreAlertsEmailFrom(String mailFromTmp);

    public Map getKeyStoreAlertInfos();

    public List getLdapListExternal();

    public List getLdapListInternal();

    public Map getLdapInfos();

    public ILdapInfo getLdapInfoByName(String name);

    /**
     * LDAP entries can be found, added and removed either by name or by a name paired with an
     * LdapCategory; addExternalLdapInfo and addInternalLdapInfo take only a name.
     */
    public ILdapInfo getLdapInfo(String tpName, LdapCategory targetCategory);

    public ILdapInfo addExternalLdapInfo(String name);

    public ILdapInfo addInternalLdapInfo(String name);

    public ILdapInfo addLdapInfo(String name, LdapCategory targetCategory);

    public void removeLdapInfos();

    public void removeLdapInfo(ILdapInfo bcldapTarget);

    public void removeLdapInfoByName(String name);

    public void removeLdapInfo(String username, LdapCategory category);

    public Map getBOInfos();

    public IBOInfo getBOInfoByName(String name);

    public IBOInfo addBOInfo(String name);

    public void removeBOInfos();

    public void removeBOInfo(IBOInfo bOInfo);

    public void removeBOInfoByName(String name);

    /**
     * imp and exp both take a ConfigIX and can throw B2BException; imp also takes an IDesc.
     */
    public void imp(ConfigIX cFx, IDesc orthogon) throws B2BException;

    public void exp(ConfigIX cFx) throws B2BException;
}
