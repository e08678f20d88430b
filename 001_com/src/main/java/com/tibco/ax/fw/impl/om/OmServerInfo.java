package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCIllegalMethodException;
import com.tibco.ax.fw.cfg.common.BCInvariantException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCProxyType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.BCUtils;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IPollerConfig;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.BCPlatformType;
import com.tibco.ax.fw.cfg.systems.IAlertInfo;
import com.tibco.ax.fw.cfg.systems.IBOInfo;
import com.tibco.ax.fw.cfg.systems.IDeploymentProperties;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IInterCommInfo;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.ILdapInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.cfg.systems.LdapCategory;
import com.tibco.ax.fw.cfg.uac.IUser;
import com.tibco.ax.fw.crypto.token.IToken;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.Base64;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.cfgix.ConfigIX;
import com.tibco.ax.fw.util.cfgix.Logger;
import com.tibco.ax.fw.util.cfgix.Source;
import com.tibco.ax.fw.util.cfgix.Target;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The Class OmServerInfo.
 */
public class OmServerInfo extends OmContextItem implements IServerInfo,
		BCConstants {

	/** The Constant MONIKER. */
	public final static String MONIKER = "ServerInfo";

	/** The Constant DEFHOSTOID. */
	public final static String DEFHOSTOID = "defHostOid";

	/** The Constant DEFLDAPINTOID. */
	public final static String DEFLDAPINTOID = "defLdapIntOid";

	/** The Constant DEFLDAPEXTOID. */
	public final static String DEFLDAPEXTOID = "defLdapExtOid";

	/** The Constant POLLERS. */
	public final static String POLLERS = "pollers";

	/** The Constant PREFIX. */
	public final static String PREFIX = "prefix";

	/** The Constant MODE. */
	public final static String MODE = "category";

	/** The Constant BCPROPS. */
	public final static String BCPROPS = "props";

	/** The Constant DEPPROPS. */
	public final static String DEPPROPS = "deployProps";

	/** The Constant R_PXYS. */
	private final static String R_PXYS = "pxys";

	/** The Constant R_JDBS. */
	private final static String R_JDBS = "jdbs";

	/** The Constant R_LDAPS. */
	private final static String R_LDAPS = "ldaps";

	/** The Constant R_BOS. */
	private final static String R_BOS = "bos";

	/** The Constant R_DMZ. */
	private final static String R_DMZ = "dmz";

	/** The Constant R_MAL. */
	private final static String R_MAL = "mal";

	/** The Constant R_ICI. */
	private final static String R_ICI = "ici";

	/** The Constant R_ALERTS. */
	private final static String R_ALERTS = "alerts";

	/** The Constant R_DH. */
	private final static String R_DH = "dh";

	/** The Constant R_DEFLDAPINT. */
	private final static String R_DEFLDAPINT = "defLdapInt";

	/** The Constant R_DEFLDAPEXT. */
	private final static String R_DEFLDAPEXT = "defLdapExt";

	/** The server properties. */
	private OmServerPropsDefs m_bcprops;

	/** The deployment properties. */
	private OmDeploymentPropsDefs m_depProps;

	/** The pollers. */
	private OmXmlFragGroup m_pollers;

	/**
	 * Gets the global moniker.
	 * 
	 * @return the global moniker
	 */
	public static String getGlobalMoniker() {
		return MONIKER;
	}

	/**
	 * Gets the moniker.
	 * 
	 * @return the moniker
	 */
	@Override
	protected String getMoniker() {
		return MONIKER;
	}

	/**
	 * Instantiates a new om server info.
	 */
	public OmServerInfo() {
		super(getGlobalMoniker());
	}

	/**
	 * Instantiates a new om server info.
	 * 
	 * @param alias
	 *            the alias
	 */
	public OmServerInfo(String alias) {
		super(getGlobalMoniker(), alias);
	}

	/**
	 * Gets the server plugin description.
	 * 
	 * @return the server plugin description
	 */
	@Override
	public String getServerPluginDescription() {
		OmConfigGrammar cfg = OmConfigGrammar.dft();
		// Returns an empty string when no default configuration grammar is available.
		return cfg == null ? "" : (String) cfg.getDescByName("description");
	}

	/**
	 * Gets the prefix.
	 * 
	 * @return the prefix
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getPrefix()
	 */
	@Override
	public String getPrefix() {
		return getValueAsString(PREFIX);
	}

	/**
	 * Sets the prefix.
	 * 
	 * @param p
	 *            the new prefix
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#setPrefix(java.lang.String)
	 */
	@Override
	public void setPrefix(String p) {
		setValue(PREFIX, p);
	}

	/**
	 * Gets the system flavor.
	 * 
	 * @return the system flavor
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getSystemFlavor()
	 */
	@Override
	public BCPlatformType getSystemFlavor() {
		// The platform type is stored as text under the "category" key.
		return BCPlatformType.fromString(getValueAsString(MODE));
	}

	/**
	 * Sets the system flavor.
	 * 
	 * @param t
	 *            the new system flavor
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#setSystemFlavor(com.tibco.ax.fw.cfg.systems.BCPlatformType)
	 */
	@Override
	public void setSystemFlavor(BCPlatformType t) {
		// t must be non-null; null throws a NullPointerException.
		setValue(MODE, t.toString());
	}

	/**
	 * Gets the bc properties.
	 * 
	 * @return the bc properties
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getBcProperties()
	 */
	@Override
	public IServerProperties getBcProperties() {
		return m_bcprops;
	}

	/**
	 * Sets the bc properties.
	 * 
	 * @param p
	 *            the new bc properties
	 */
	public void setBcProperties(IServerProperties p) {
		// The argument must be an OmServerPropsDefs; any other IServerProperties fails the cast.
		m_bcprops = (OmServerPropsDefs) p;
	}

	/**
	 * Gets the deployment properties.
	 * 
	 * @return the deployment properties
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getDeploymentProperties()
	 */
	@Override
	public IDeploymentProperties getDeploymentProperties() {
		return m_depProps;
	}

	/**
	 * Sets the deployment properties.
	 * 
	 * @param p
	 *            the new deployment properties
	 */
	public void setDeploymentProperties(IDeploymentProperties p) {
		m_depProps = (OmDeploymentPropsDefs) p;
	}

	/**
	 * Gets the dmz info.
	 * 
	 * @return the dmz info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getDmzInfo()
	 */
	@Override
	public IDmzInfo getDmzInfo() {
		// The DMZ and monitoring items are single-entry relations created in onCreate, so only the
		// first entry is read.
		return (IDmzInfo) rel(R_DMZ).getFirst();
	}

	/**
	 * Gets the mon and log.
	 * 
	 * @return the mon and log
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getMonAndLog()
	 */
	@Override
	public IMonitoringAndLog getMonAndLog() {
		return (IMonitoringAndLog) rel(R_MAL).getFirst();
	}

	/**
	 * Sets the default ldap internal.
	 * 
	 * @param li
	 *            the new default ldap internal
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#setDefaultLdapInternal(com.tibco.ax.fw.cfg.systems.ILdapInfo)
	 */
	@Override
	public void setDefaultLdapInternal(ILdapInfo li) {
		seti(R_DEFLDAPINT, li);
	}

	/**
	 * Gets the default ldap internal.
	 * 
	 * @return the default ldap internal
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getDefaultLdapInternal()
	 */
	@Override
	public ILdapInfo getDefaultLdapInternal() {
		return (ILdapInfo) geti(R_DEFLDAPINT);
	}

	/**
	 * Sets the default ldap external.
	 * 
	 * @param li
	 *            the new default ldap external
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#setDefaultLdapExternal(com.tibco.ax.fw.cfg.systems.ILdapInfo)
	 */
	@Override
	public void setDefaultLdapExternal(ILdapInfo li) {
		seti(R_DEFLDAPEXT, li);
	}

	/**
	 * Gets the default ldap external.
	 * 
	 * @return the default ldap external
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getDefaultLdapExternal()
	 */
	@Override
	public ILdapInfo getDefaultLdapExternal() {
		return (ILdapInfo) geti(R_DEFLDAPEXT);
	}

	/**
	 * Sets the default host.
	 * 
	 * @param p
	 *            the new default host
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#setDefaultHost(com.tibco.ax.fw.cfg.pprofiles.IParticipant)
	 */
	@Override
	public void setDefaultHost(IParticipant p) {
		seti(R_DH, p);
	}

	/**
	 * Gets the default host.
	 * 
	 * @return the default host
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getDefaultHost()
	 */
	@Override
	public IParticipant getDefaultHost() {
		// UAC checks are switched off only around the lookup of the default host. The finally
		// block switches them back on even if the lookup throws.
		IUserAuthContext uac = ss() == null ? null : ((IRepository) ss())
				.getUAC();
		if (uac != null) {
			uac.switchOffUACCheck();
		}

		try {
			return (IParticipant) geti(R_DH);
		} finally {
			if (uac != null) {
				uac.switchOnUACCheck();
			}
		}
	}

	/**
	 * Gets the jdbc infos.
	 * 
	 * @return the jdbc infos
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getJdbcInfos()
	 */
	@Override
	public Map getJdbcInfos() {
		return rel(R_JDBS).getItems();
	}

	/**
	 * Gets the proxy infos.
	 * 
	 * @return the proxy infos
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getProxyInfos()
	 */
	@Override
	public Map getProxyInfos() {
		return rel(R_PXYS).getItems();
	}

	/**
	 * Adds the jdbc info.
	 * 
	 * @param alias
	 *            the alias
	 * 
	 * @return the iJDBC info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#addJdbcInfo(java.lang.String)
	 */
	@Override
	public IJdbcInfo addJdbcInfo(String alias) {
		return (IJdbcInfo) addi(R_JDBS, alias);
	}

	/**
	 * Adds the jdbc info.
	 * 
	 * @return the iJDBC info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#addJdbcInfo()
	 */
	@Override
	public IJdbcInfo addJdbcInfo() {
		// Adds a JDBC info under an empty alias.
		return (IJdbcInfo) addi(R_JDBS, "");
	}

	/**
	 * Adds the proxy info.
	 * 
	 * @param alias
	 *            the alias
	 * @param t
	 *            the t
	 * 
	 * @return the iProxy info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#addProxyInfo(java.lang.String,
	 *      com.tibco.ax.fw.cfg.common.BCProxyType)
	 */
	@Override
	public IProxyInfo addProxyInfo(String alias, BCProxyType t) {
		OmProxyInfo pi = (OmProxyInfo) addi(R_PXYS, alias);
		pi.setProxyFlavor(t);
		return pi;
	}

	/**
	 * Gets the jdbc info by name.
	 * 
	 * @param alias
	 *            the alias
	 * 
	 * @return the jdbc info by name
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getJdbcInfoByName(java.lang.String)
	 */
	@Override
	public IJdbcInfo getJdbcInfoByName(String alias) {
		return (IJdbcInfo) geti(R_JDBS, alias);
	}

	/**
	 * Gets the proxy info by name.
	 * 
	 * @param alias
	 *            the alias
	 * 
	 * @return the proxy info by name
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getProxyInfoByName(java.lang.String)
	 */
	@Override
	public IProxyInfo getProxyInfoByName(String alias) {
		return (IProxyInfo) geti(R_PXYS, alias);
	}

	/**
	 * Removes the jdbc info by name.
	 * 
	 * @param alias
	 *            the alias
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeJdbcInfoByName(java.lang.String)
	 */
	@Override
	public void removeJdbcInfoByName(String alias) {
		IJdbcInfo ji = getJdbcInfoByName(alias);
		if (ji != null) {
			// The constraint test runs in its constructor. The item is deleted only if that
			// constructor returns normally.
			new OmItemConstraintTest((SOStore) getItemStore(), (OmStoreItem) ji);
			deli(R_JDBS, alias);
		}
	}

	/**
	 * Removes the jdbc infos.
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeJdbcInfos()
	 */
	@Override
	public void removeJdbcInfos() {
		// Bulk removal of JDBC infos is not supported; this always throws.
		throw new BCIllegalMethodException("removeJdbcInfos");
	}

	/**
	 * Removes the proxy info by name.
	 * 
	 * @param alias
	 *            the alias
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeProxyInfoByName(java.lang.String)
	 */
	@Override
	public void removeProxyInfoByName(String alias) {
		IProxyInfo pi = getProxyInfoByName(alias);
		if (pi != null) {
			// The two passthrough proxies are deleted without the constraint test.
			if (!"HTTP_PASSTHROUGH".equals(alias)
					&& !"SMTP_PASSTHROUGH".equals(alias)) {
				new OmItemConstraintTest((SOStore) getItemStore(),
						(OmStoreItem) pi);
			}
			deli(R_PXYS, alias);
		}
		// Once a proxy is deleted, any DMZ default slot of the same flavor that still refers to it
		// is cleared. This stops the DMZ from pointing at a removed proxy.
		if (pi == null) {
			return;
		}
		pi.getOidAsString();
		IDmzInfo dmz = getDmzInfo();
		IProxyInfo def;
		if (BCProxyType.SOCKS4 == pi.getProxyFlavor()) {
			if ((def = dmz.getSOCKS4Proxy()) != null && def.equals(pi)) {
				dmz.setSOCKS4Proxy(null);
			}
		}
		if (BCProxyType.SOCKS5 == pi.getProxyFlavor()) {
			if ((def = dmz.getSOCKS5Proxy()) != null && def.equals(pi)) {
				dmz.setSOCKS5Proxy(null);
			}
		}
		if (BCProxyType.HTTP == pi.getProxyFlavor()) {
			if ((def = dmz.getHttpProxy()) != null && def.equals(pi)) {
				dmz.setHttpProxy(null);
			}
		}
		if (BCProxyType.FTP == pi.getProxyFlavor()) {
			if ((def = dmz.getFtpProxy()) != null && def.equals(pi)) {
				dmz.setFtpProxy(null);
			}
		}
		if (BCProxyType.SMTP == pi.getProxyFlavor()) {
			if ((def = dmz.getSmtpProxy()) != null && def.equals(pi)) {
				dmz.setSmtpProxy(null);
			}
		}

	}

	/**
	 * Removes the proxy infos.
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeProxyInfos()
	 */
	@Override
	public void removeProxyInfos() {
		// All proxies are removed, so every DMZ default proxy slot is cleared, whatever its
		// flavor.
		delItems(R_PXYS);
		IDmzInfo dmz = getDmzInfo();
		dmz.setSOCKS4Proxy(null);
		dmz.setSOCKS5Proxy(null);
		dmz.setHttpProxy(null);
		dmz.setFtpProxy(null);
		dmz.setSmtpProxy(null);
	}

	/**
	 * Removes the jdbc info.
	 * 
	 * @param info
	 *            the info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeJdbcInfo(com.tibco.ax.fw.cfg.systems.IJdbcInfo)
	 */
	@Override
	public void removeJdbcInfo(IJdbcInfo info) {
		if (info != null) {
			removeJdbcInfoByName(info.getName());
		}
	}

	/**
	 * Removes the proxy info.
	 * 
	 * @param info
	 *            the info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeProxyInfo(com.tibco.ax.fw.cfg.systems.IProxyInfo)
	 */
	@Override
	public void removeProxyInfo(IProxyInfo info) {
		if (info != null) {
			removeProxyInfoByName(info.getName());
		}
	}

	/**
	 * Gets the ldap infos.
	 * 
	 * @return the ldap infos
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getLdapInfos()
	 */
	@Override
	public Map getLdapInfos() {
		return rel(R_LDAPS).getItems();
	}

	/**
	 * Gets the ldap list internal.
	 * 
	 * @return the ldap list internal
	 */
	@Override
	public List getLdapListInternal() {
		return getPriorizedLdapInfoList(LdapCategory.INTERNAL);
	}

	/**
	 * Gets the ldap list external.
	 * 
	 * @return the ldap list external
	 */
	@Override
	public List getLdapListExternal() {
		return getPriorizedLdapInfoList(LdapCategory.EXTERNAL);
	}

	/**
	 * Gets the ldap infos of the given category, sorted by priority.
	 * 
	 * @param type
	 *            the ldap category
	 * 
	 * @return the sorted ldap info list
	 */
	private List getPriorizedLdapInfoList(LdapCategory type) {
		Map map = getLdapInfos();
		List res = new ArrayList();
		for (Object o : map.values()) {
			ILdapInfo li = (ILdapInfo) o;
			if (li.getFlavor() == type) {
				res.add(li);
			}
		}
		try {
			Collections.sort(res, new Comparator<ILdapInfo>() {
				@Override
				public int compare(ILdapInfo first, ILdapInfo second) {
					// If a priority cannot be read, the two entries compare as equal. The list
					// then keeps a best-effort order instead of failing.
					int res = 0;
					try {
						// Ascending order, so a lower priority number comes first.
						res = first.getPriorityAsInt()
								- second.getPriorityAsInt();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return res;
				}
			});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Adds the external ldap info.
	 * 
	 * @param alias
	 *            the alias
	 * 
	 * @return the iLDAP info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#addExternalLdapInfo(java.lang.String)
	 */
	@Override
	public ILdapInfo addExternalLdapInfo(String alias) {
		return addLdapInfo(alias, LdapCategory.EXTERNAL);
	}

	/**
	 * Adds the internal ldap info.
	 * 
	 * @param alias
	 *            the alias
	 * 
	 * @return the iLDAP info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#addInternalLdapInfo(java.lang.String)
	 */
	@Override
	public ILdapInfo addInternalLdapInfo(String alias) {
		return addLdapInfo(alias, LdapCategory.INTERNAL);
	}

	/**
	 * Adds the ldap info.
	 * 
	 * @param alias
	 *            the alias
	 * @param type
	 *            the type
	 * 
	 * @return the iLDAP info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#addLdapInfo(java.lang.String,
	 *      com.tibco.ax.fw.cfg.systems.LdapCategory)
	 */
	@Override
	public ILdapInfo addLdapInfo(String alias, LdapCategory type) {
		// The store key combines category and alias, so the same alias can exist once per
		// category. The display name keeps the bare alias.
		OmLdapInfo pi = (OmLdapInfo) addi(R_LDAPS,
				combineLdapInfoName(alias, type));
		pi.setDisplayName(alias);
		pi.setFlavor(type);
		return pi;
	}

	/**
	 * Combine ldap info name.
	 * 
	 * @param alias
	 *            the alias
	 * @param type
	 *            the type
	 * 
	 * @return the string
	 */
	public static String combineLdapInfoName(String alias, LdapCategory type) {
		// For example, a category that prints as X and the alias "corp" give "X_corp".
		return type + "_" + alias;
	}

	/**
	 * Gets the ldap info.
	 * 
	 * @param alias
	 *            the alias
	 * @param type
	 *            the type
	 * 
	 * @return the ldap info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getLdapInfo(java.lang.String,
	 *      com.tibco.ax.fw.cfg.systems.LdapCategory)
	 */
	@Override
	public ILdapInfo getLdapInfo(String alias, LdapCategory type) {
		return (ILdapInfo) geti(R_LDAPS, combineLdapInfoName(alias, type));
	}

	/**
	 * Gets the ldap info by name.
	 * 
	 * @param name
	 *            the name
	 * 
	 * @return the ldap info by name
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getLdapInfoByName(java.lang.String)
	 */
	@Override
	public ILdapInfo getLdapInfoByName(String name) {
		return (ILdapInfo) geti(R_LDAPS, name);
	}

	/**
	 * Removes the ldap info.
	 * 
	 * @param alias
	 *            the alias
	 * @param type
	 *            the type
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeLdapInfo(java.lang.String,
	 *      com.tibco.ax.fw.cfg.systems.LdapCategory)
	 */
	@Override
	public void removeLdapInfo(String alias, LdapCategory type) {
		removeLdapInfoByName(combineLdapInfoName(alias, type));
	}

	/**
	 * Removes the ldap info by name.
	 * 
	 * @param name
	 *            the name
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeLdapInfoByName(java.lang.String)
	 */
	@Override
	public void removeLdapInfoByName(String name) {
		ILdapInfo pi = getLdapInfoByName(name);
		if (pi != null) {
			new OmItemConstraintTest((SOStore) getItemStore(), (OmStoreItem) pi);
			deli(R_LDAPS, name);
		}
	}

	/**
	 * Removes the ldap infos.
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeLdapInfos()
	 */
	@Override
	public void removeLdapInfos() {
		delItems(R_LDAPS);
	}

	/**
	 * Removes the ldap info.
	 * 
	 * @param info
	 *            the info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeLdapInfo(com.tibco.ax.fw.cfg.systems.ILdapInfo)
	 */
	@Override
	public void removeLdapInfo(ILdapInfo info) {
		if (info != null) {
			removeLdapInfoByName(info.getName());
		}
	}

	/**
	 * Gets the bO infos.
	 * 
	 * @return the bO infos
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getBOInfos()
	 */
	@Override
	public Map getBOInfos() {
		return rel(R_BOS).getItems();
	}

	/**
	 * Gets the bO info by name.
	 * 
	 * @param name
	 *            the name
	 * 
	 * @return the bO info by name
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getBOInfoByName(java.lang.String)
	 */
	@Override
	public IBOInfo getBOInfoByName(String name) {
		return (IBOInfo) geti(R_BOS, name);
	}

	/**
	 * Adds the bO info.
	 * 
	 * @param name
	 *            the name
	 * 
	 * @return the iBO info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#addBOInfo(java.lang.String)
	 */
	@Override
	public IBOInfo addBOInfo(String name) {
		IBOInfo bo = (IBOInfo) addi(R_BOS, name);
		return bo;
	}

	/**
	 * Removes the bO infos.
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeBOInfos()
	 */
	@Override
	public void removeBOInfos() {
		delItems(R_BOS);
	}

	/**
	 * Removes the bO info.
	 * 
	 * @param info
	 *            the info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeBOInfo(com.tibco.ax.fw.cfg.systems.IBOInfo)
	 */
	@Override
	public void removeBOInfo(IBOInfo info) {
		if (info != null) {
			removeBOInfoByName(info.getName());
		}
	}

	/**
	 * Removes the bO info by name.
	 * 
	 * @param name
	 *            the name
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#removeBOInfoByName(java.lang.String)
	 */
	@Override
	public void removeBOInfoByName(String name) {
		IBOInfo bo = getBOInfoByName(name);
		if (bo != null) {
			new OmItemConstraintTest((SOStore) getItemStore(), (OmStoreItem) bo);
			deli(R_BOS, name);
		}
	}

	/**
	 * Gets the intercomponents info.
	 * 
	 * @return the intercomponents info
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getIntercomponentsInfo()
	 */
	@Override
	public IInterCommInfo getIntercomponentsInfo() {
		return (IInterCommInfo) geti(R_ICI, "_dfn_");
	}

	/**
	 * On create.
	 * 
	 */
	@Override
	public void onCreate() {
		// These fixed aliases are the keys that later lookups use, for example "_dfn_" in
		// getIntercomponentsInfo. Changing one here breaks the matching getter.
		setValue(PREFIX, "AX.BC");
		addi(R_MAL, "_monandlog_");
		addi(R_DMZ, "_dmzinfo_");
		addi(R_ICI, "_dfn_");
		addAlerts();
	}

	/**
	 * Pre save.
	 * 
	 * @param s
	 *            the s
	 */
	@Override
	public void preSave(SOStore s) {
		// A blank name or prefix stops the save before any serialized data is written.
		String n = getName();
		String p = getPrefix();

		if (StringUtils.isBlank(n) || StringUtils.isBlank(p)) {
			throw new BCInvariantException(
					"Installation Name or Prefix must be set");
		}

		// Pollers and property sets are written back only if they were loaded. Each one is
		// serialized with the BC preamble and stored as bytes.
		if (m_pollers != null) {
			setValue(POLLERS, StringUtil.stringToBytes(OmUtil
					.wrapBCPreamble(m_pollers.toStore())));
		}
		if (m_bcprops != null) {
			setValue(BCPROPS, StringUtil.stringToBytes(OmUtil
					.wrapBCPreamble(m_bcprops.toStore())));
		}
		if (m_depProps != null) {
			setValue(DEPPROPS, StringUtil.stringToBytes(OmUtil
					.wrapBCPreamble(m_depProps.toStore())));
		}
	}

	/**
	 * On load.
	 * 
	 */
	@Override
	public void onLoad() {
		m_depProps = new OmDeploymentPropsDefs(this);
		byte[] data = getValueAsBytes(DEPPROPS);
		// Empty or absent stored bytes mean nothing was saved yet. In that case the bundled
		// default XML resource is parsed instead.
		if (MiscUtil.isEmptyArray(data)) {
			m_depProps.parse(MiscUtil.resource2Stream(
					"com/tibco/ax/fw/impl/resource/bc.deployprops.xml",
					getClass().getClassLoader()));
		} else {
			m_depProps.parse(CompressionUtil.getBytesAsStream(data));
		}

		// Server properties are built before the pollers, because getPollerByName and
		// getSetofPollers turn poller fragments through m_bcprops.morph.
		m_bcprops = new OmServerPropsDefs(this);
		data = getValueAsBytes(BCPROPS);
		if (MiscUtil.isEmptyArray(data)) {
			m_bcprops.parse(MiscUtil.resource2Stream(
					"com/tibco/ax/fw/impl/resource/bc.props.xml",
					getClass().getClassLoader()));
		} else {
			m_bcprops.parse(CompressionUtil.getBytesAsStream(data));
		}

		m_pollers = new OmXmlFragGroup(this) {
			/**
			 * Gets the key.
			 * 
			 * @return the key
			 * 
			 * @see com.tibco.ax.fw.impl.om.OmXmlFragGroup#getKey()
			 */
			@Override
			protected String getKey() {
				return "SystemPollers";
			}

			/**
			 * Creates the frag list.
			 * 
			 * @param base
			 *            the base
			 * @param atts
			 *            the atts
			 * 
			 * @return the oM xml frag list
			 * 
			 * @see com.tibco.ax.fw.impl.om.OmXmlFragGroup#createFragList(com.tibco.ax.fw.xml5.XmlHandlerBase,
			 *      java.util.Map)
			 */
			@Override
			protected OmXmlFragList createFragList(XmlHandlerBase base, Map atts) {
				// The poller fragment list is typed by the default configuration grammar's poller
				// definition.
				return new OmXmlFragList(getItem(),
						(OmXsiTypeListDef) OmConfigGrammar.dft().getPollers(),
						base, atts);
			}
		};
		data = getValueAsBytes(POLLERS);
		if (MiscUtil.isEmptyArray(data)) {
			m_pollers.parse(MiscUtil.resource2Stream(
					"com/tibco/ax/fw/impl/resource/pollers.xml", getClass()
							.getClassLoader()));
		} else {
			m_pollers.parse(CompressionUtil.getBytesAsStream(data));
		}
	}

	/**
	 * Gets the poller by name.
	 * 
	 * @param name
	 *            the name
	 * 
	 * @return the poller by name
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getPollerByName(java.lang.String)
	 */
	@Override
	public IPollerConfig getPollerByName(String name) {
		OmPoller pp = null;
		// Returns null when the pollers were never loaded.
		if (m_pollers != null) {
			OmServerPropsDefs p = (OmServerPropsDefs) getBcProperties();
			OmXmlFrag x = (OmXmlFrag) m_pollers.getFragListByName("Pollers")
					.getFrags().get(name);
			OmXmlFrag mf = p.morph(x);
			if (mf != null) {
				pp = new OmPoller(mf);
			}
		}
		return pp;
	}

	/**
	 * Gets the setof pollers.
	 * 
	 * @return the setof pollers
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getSetofPollers()
	 */
	@Override
	public Map getSetofPollers() {
		Map ret = new HashMap();
		if (m_pollers != null) {
			OmServerPropsDefs p = (OmServerPropsDefs) getBcProperties();
			Iterator it = m_pollers.getFragListByName("Pollers").getFrags()
					.values().iterator();
			while (it.hasNext()) {
				OmXmlFrag f = (OmXmlFrag) it.next();
				OmXmlFrag mf = p.morph(f);
				// Fragments that morph to null are left out of the result. Pollers with the same
				// name replace earlier ones, and callers get a read-only map.
				if (mf == null) {
					continue;
				}
				OmPoller pp = new OmPoller(p.morph(f));
				ret.put(pp.getName(), pp);
			}
		}
		return UnmodifiableMap.decorate(ret);
	}

	/**
	 * Sets the key store alerts email.
	 * 
	 * @param email
	 *            the new key store alerts email
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#setKeyStoreAlertsEmail(java.lang.String)
	 */
	@Override
	public void setKeyStoreAlertsEmail(String email) {
		m_bcprops.setPropertyValueByName("bc.alerter.email",
				email);
	}

	/**
	 * Gets the key store alerts email.
	 * 
	 * @return the key store alerts email
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getKeyStoreAlertsEmail()
	 */
	@Override
	public String getKeyStoreAlertsEmail() {
		return (String) m_bcprops
				.getPropertyValue("bc.alerter.email");
	}

	/**
	 * Gets the key store alerts email from.
	 * 
	 * @return the key store alerts email from
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getKeyStoreAlertsEmailFrom()
	 */
	@Override
	public String getKeyStoreAlertsEmailFrom() {
		return (String) m_bcprops
				.getPropertyValue("bc.alerter.email.from");
	}

	/**
	 * Sets the key store alerts email from.
	 * 
	 * @param email
	 *            the new key store alerts email from
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#setKeyStoreAlertsEmailFrom(java.lang.String)
	 */
	@Override
	public void setKeyStoreAlertsEmailFrom(String email) {
		m_bcprops.setPropertyValueByName("bc.alerter.email.from",
				email);
	}

	/**
	 * Gets the key store alert infos.
	 * 
	 * @return the key store alert infos
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#getKeyStoreAlertInfos()
	 */
	@Override
	public Map getKeyStoreAlertInfos() {
		Map m = rel(R_ALERTS).getItems();
		Map ret = new HashMap();
		Iterator it = m.values().iterator();
		while (it.hasNext()) {
			OmAlertInfo alertInfo = (OmAlertInfo) it.next();
			// Only alerts in the key-store group are returned, as a read-only map keyed by alert
			// name.
			if (OmKeyStoreItem.getGlobalMoniker().equals(alertInfo.getGroup())) {
				ret.put(alertInfo.getName(), alertInfo);
			}
		}

		return UnmodifiableMap.decorate(ret);
	}

	/**
	 * Update pollers.
	 * 
	 * @param g
	 *            the g
	 */
	public void updatePollers(OmXmlFragGroup g) {
		m_pollers = g;
		// Marking the item modified makes preSave serialize the new pollers.
		setModified(true);
	}

	/**
	 * Sets the pollers.
	 * 
	 * @param g
	 *            the new pollers
	 */
	public void setPollers(OmXmlFragGroup g) {
		m_pollers = g;
		setModified(true);
	}

	/**
	 * Gets the pollers for edit.
	 * 
	 * @return the pollers for edit
	 */
	public OmXmlFragList getPollersForEdit() {
		return (OmXmlFragList) m_pollers.getFragListByName("Pollers");
	}

	/**
	 * Format msg subject.
	 * 
	 * @param messageID
	 *            the message id
	 * 
	 * @return the string
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#formatMsgSubject(java.lang.String)
	 */
	@Override
	public String formatMsgSubject(String messageID) {
		return formatMsgSubject(null, messageID);
	}

	/**
	 * Format msg subject.
	 * 
	 * @param ids
	 *            the ids
	 * @param messageID
	 *            the message id
	 * 
	 * @return the string
	 * 
	 * @see com.tibco.ax.fw.cfg.systems.IServerInfo#formatMsgSubject(java.lang.String[],
	 *      java.lang.String)
	 */
	@Override
	public String formatMsgSubject(String[] ids, String messageID) {
		// An empty suffix gives an empty subject. Otherwise the subject is
		// prefix.name[.ids...].suffix. For example, "AX.BC", "inst1", ids {"a","b"} and suffix "s"
		// give "AX.BC.inst1.a.b.s".
		String id = getIntercomponentsInfo().getMessageSuffix(messageID);
		StringBuffer buf = StringUtil.sb(512);
		if (StringUtils.isNotEmpty(id)) {
			buf.append(getPrefix()).append(".").append(getName());
			if (ids != null) {
				for (int i = 0; i < ids.length; i++) {
					buf.append(".").append(ids[i]);
				}
			}
			buf.append(".").append(id);
		}

		return buf.toString();
	}

	/**
	 * Update props.
	 * 
	 * @param bc
	 *            the bc
	 * @param defs
	 *            the defs
	 */
	public void updateProps(OmServerPropsDefs bc, OmDeploymentPropsDefs defs) {
		// Deployment properties and server properties are merged the same way. Current values
		// survive, and new definitions take the current default values.
		Map cur = m_depProps.getPLD().getPropertiesForEdit();
		Map m = defs.getPLD().getPropertiesForEdit();
		filterForNewProps(cur, m);
		cur = m_bcprops.getPLD().getPropertiesForEdit();
		m = bc.getPLD().getPropertiesForEdit();
		// These two server properties are removed before the merge, so they survive only if the
		// new definitions contain them. If they do, they get the new default.
		cur.remove("bc.http.checkBeforeRead");
		cur.remove("bc.message.size.threshold");
		filterForNewProps(cur, m);
		setModified(true);
	}

	/**
	 * Filter for new props.
	 * 
	 * @param cur
	 *            the cur
	 * @param m
	 *            the m
	 */
	private void filterForNewProps(Map cur, Map m) {
		// Merges cur into m, then moves the result back into cur. Keys only in cur are kept, and
		// keys in both take the definition from m with cur's default. For example, cur {a:1, b:2}
		// and m {b:9, c:3} leave cur {a:1, b:2, c:3} and m empty.
		Iterator it = cur.keySet().iterator();
		while (it.hasNext()) {
			Object nm = it.next();
			OmPropertyDefinition pdc = (OmPropertyDefinition) cur.get(nm);
			OmPropertyDefinition pd = (OmPropertyDefinition) m.get(nm);
			if (pd == null) {
				// The map being changed is m, not cur, so iterating over cur's keys stays valid.
				m.put(nm, pdc);
				continue;
			}
			pd.setDefaultValue(pdc.getDefaultValue());
		}
		cur.clear();
		cur.putAll(m);
		m.clear();
	}

	/**
	 * Checks for default host.
	 * 
	 * @return true, if successful
	 */
	public boolean hasDefaultHost() {
		// Checks only that a default host oid is stored; it does not resolve the host profile.
		return StringUtils.isNotEmpty(getValueAsString(DEFHOSTOID));
	}

	/**
	 * Post subsume.
	 * 
	 * @param other
	 *            the other
	 */
	@Override
	protected void postSubsume(MDynaObj other) {
		// Rebuilds the cached property sets and pollers from the values just taken over from the
		// other object.
		onLoad();
	}

	/**
	 * Adds the alerts.
	 * 
	 */
	private void addAlerts() {

		// Creates four key-store alerts, each with a 30-day expiry threshold. Their names are the
		// keys matched when CredAlerter entries are imported.
		IAlertInfo ai = (IAlertInfo) addi(R_ALERTS, "Certificate Authority");
		int days = 30;
		ai.setExpiryThreshold(days);
		ai.setGroup(OmKeyStoreItem.getGlobalMoniker());
		ai = (IAlertInfo) addi(R_ALERTS, "Leaf Certificate");
		ai.setExpiryThreshold(days);
		ai.setGroup(OmKeyStoreItem.getGlobalMoniker());

		ai = (IAlertInfo) addi(R_ALERTS, "Keys");
		ai.setExpiryThreshold(days);
		ai.setGroup(OmKeyStoreItem.getGlobalMoniker());

		ai = (IAlertInfo) addi(R_ALERTS, "CSR");
		ai.setExpiryThreshold(days);
		ai.setGroup(OmKeyStoreItem.getGlobalMoniker());
	}

	@Override
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		Logger.LogPane pane = descr.getLogpane().init(1);
		Element impElem = getImportRoot(reader, "Installation");
		String instId = impElem.getAttribute("_id");
		String desc = impElem.getAttribute("description");
		String prefix = impElem.getAttribute("prefix");
		String cat = impElem.getAttribute("category");
		String dhost = impElem.getAttribute("defaultHost");
		
		String status = "Importing installation " + instId + "...";
		descr.getTrace().info(status);
		pane.getLine(0).set(status);
		
		rename(instId);
		setDescription(desc);
		setPrefix(prefix);
		setSystemFlavor(BCPlatformType.fromString(cat));
		
		IPProfileStore pstore = getItemStore().getRepository().getPProfileStore();
		IParticipant host = pstore.getProfileByName(dhost);
		String id = null;
		// The default host is set only when none exists yet and the export named one. If the named
		// profile is missing, a new host profile is created for it.
		if (getDefaultHost() == null && StringUtils.isNotEmpty(dhost)) {
			String msgd = null;
			if (host == null) {
				host = pstore.addHostProfile(dhost, false);
				msgd = "New default host created and set to: " + dhost;
			} else {				
				msgd = "Default host set to: " + dhost;
			}
			
			setDefaultHost(host);
		}
		
		impElem = getImportRoot(reader, "OBFilePollers", true);
		NodeList nl = impElem.getElementsByTagName("FileTransport");
		for (int x = 0; x < nl.getLength(); x++) {
			Element ft = (Element)nl.item(x);
			String protocol = ft.getAttribute("_id");
			// Only transports with a non-empty _id are applied, and only to grammars that exist
			// and have an outbound file poller.
			if (protocol != null && !"".equals(protocol)) {
				boolean enabled = Boolean.valueOf(ft.getAttribute("isEnabled"));
				IOperationStore os = getItemStore().getRepository().getOperationStore();
				Map grs = os.getCompleteSetOfGrammars();
				IProtocolGrammar grm = (IProtocolGrammar)grs.get(protocol);
				if (grm != null) {
					try {
						// The grammar must be locked for edit before its poller is changed. A lock
						// failure aborts the whole import.
						grm = (IProtocolGrammar)os.lockForEdit(grm);
					} catch (Exception e) {
						throw new BCRuntimeException("Unable to lock grammar for updating: " + e.getMessage());
					}
					IFileTransport tr = grm.getOutboundFilePoller();
					if (tr != null) {
						tr.setEnabled(enabled);
						Iterator<Attr> it = Utils.getAttributes(ft);
						while (it.hasNext()) {
							Attr att = it.next();
							if ("_id".equals(att.getName())) {
								continue;
							}
							OmPropertyValue pv = (OmPropertyValue)tr.getPropertyByName(att.getName());
							// Attributes are copied only onto properties the transport already
							// defines; unknown attribute names are ignored.
							if (pv != null) {
								tr.setProperty(att.getName(), att.getValue());														
							}
						}
					}
				}
			}
		}
		
		impElem = getImportRoot(reader, "Properties");
		// Because XMLStreamReader only moves forward, the sections from here on are read in the
		// same order that exp writes them. Reordering one side without the other would make a
		// later section unreadable.
		while((impElem = getImportRoot(reader, "Property", true)) != null) {
			id = impElem.getAttribute("_id");
			desc = impElem.getAttribute("desc");
			String value = impElem.getAttribute("value");
			String type = impElem.getAttribute("_type");
			IServerProperties sps = getBcProperties();
			// The existence check below uses the id as read, before the renames that follow. So a
			// renamed property is looked up under its old name.
			Object o = sps.getPropertyValue(id);
			//bc.message.size.threshold is not imported
			if ("bc.message.size.threshold".equals(id)) {
				continue;
			}
			//bc.securityVendor.sockets.outgoing is imported as bc.securityVendor.sockets
			if ("bc.securityVendor.sockets.outgoing".equals(id)) {
				id = "bc.securityVendor.sockets";
			}
			//bc.https.disableSessionCache is imported as bc.ssl.disableSessionCache
			if ("bc.https.disableSessionCache".equals(id)) {
				id = "bc.ssl.disableSessionCache";
			}
			
			//bc.securityVendor.sockets with ENTRUST is replaced by SUN
			if ("bc.securityVendor.sockets".equals(id)	&& "ENTRUST".equals(value)) {
				value = "SUN";
			}
			// A property not yet present is added with the type and description from the file. An
			// existing one only has its value replaced.
			if (o == null) {
				sps.addProperty(id, BCPropertyDataType.fromString(type), value, desc);
			} else {
				sps.setPropertyValueByName(id, value);
			}
			
		}
		
		impElem = getImportRoot(reader, "PluginProperties");
		IOperationStore os = getItemStore().getRepository().getOperationStore();
		while((impElem = getImportRoot(reader, "Plugin", true)) != null) {
			String plugin = impElem.getAttribute("_id");
			IPluginInfo pi = os.getPluginByName(plugin);
			// Plugins that are not installed are skipped. Their Property nodes are passed to the
			// plugin's own import through the descriptor.
			pi = pi == null ? null : (IPluginInfo)os.lockForEdit(pi);
			if (pi != null) {
				descr.setDescriptor(impElem.getElementsByTagName("Property"));
				pi.imp(reader, descr);
			}
		}
		
		impElem = getImportRoot(reader, "CredAlerter");
		while((impElem = getImportRoot(reader, "Property", true)) != null) {
			id = impElem.getAttribute("_id");
			// Only alerts that already exist in the key-store group (created in addAlerts) are
			// updated; unknown alert names are skipped.
			IAlertInfo ai = (IAlertInfo)getKeyStoreAlertInfos().get(id);
			if (ai == null) {
				continue;
			}
			descr.setAttributes(Utils.getAttributesMap(impElem));
			ai.imp(reader, descr);
		}
		
		impElem = getImportRoot(reader, "Proxies");
		while((impElem = getImportRoot(reader, "Proxy", true)) != null) {
			id = impElem.getAttribute("_id");
			IProxyInfo pi = getProxyInfoByName(id);
			// Missing proxies are created with the category read from the file. isNew tells the
			// proxy's own import whether it is filling in a fresh item.
			Boolean isNew = pi == null;
			if (isNew) {
				String t = impElem.getAttribute("category");
				BCProxyType pt = BCProxyType.fromString(t);
				pi = addProxyInfo(id, pt);
			} 
			descr.setAttributes(Utils.getAttributesMap(impElem));
			descr.setDescriptor(isNew);
			pi.imp(reader, descr);
		}

		impElem = getImportRoot(reader, "Jdbcs");
		while((impElem = getImportRoot(reader, "Jdbc", true)) != null) {
			id = impElem.getAttribute("_id");
			IJdbcInfo ji = getJdbcInfoByName(id);
			Boolean isNew = ji == null;
			if (isNew) {
				ji = addJdbcInfo(id);
			} 
			descr.setAttributes(Utils.getAttributesMap(impElem));
			descr.setDescriptor(isNew);
			ji.imp(reader, descr);
		}

		descr.setDescriptor(this);
		getMonAndLog().imp(reader, descr);
		getDmzInfo().imp(reader, descr);

		NodeList[] nlPPs = new NodeList[2];
		impElem = getImportRoot(reader, "PPInfo", true);
		OmInterCommInfo ici = (OmInterCommInfo)getIntercomponentsInfo();
		ici.setPrivProcType(BCTransportType.fromString(impElem.getAttribute("transportType")));
		nlPPs[0] = impElem.getElementsByTagName("Inbound").item(0).getChildNodes();
		nlPPs[1] = impElem.getElementsByTagName("Outbound").item(0).getChildNodes();
		for (int i = 0; i < 2; i++) {
			for (int x = 0; x < nlPPs[i].getLength(); x++) {
				// Each child of the first Inbound and Outbound element is imported as a DMZ
				// transport for this installation.
				Utils.importDmzTransport((Element)nlPPs[i].item(x), null, this, null);
			}
		}
		getIntercomponentsInfo().imp(reader, descr);
		
		getItemStore().getRepository().getSystemStore().getSmartRouteClient().imp(reader, descr);
		getItemStore().getRepository().getSystemStore().getPublicSmartRouteClient().imp(reader, descr);

		impElem = getImportRoot(reader, "TrustedCerts");
		IKeyStore ks = getItemStore().getRepository().getKeyStore();
		while ((impElem = getImportRoot(reader, "CertificateCredential", true)) != null) {
			// Each certificate is Base64 text from exp. A decode or add failure skips just that
			// certificate.
			try {
				String cnt = impElem.getAttribute("content");
				byte[] encoded = Base64.decode(cnt);
				ks.addTrustedCertificate(new ByteArrayInputStream(encoded));
			} catch (Exception e) {
			}
		}

		
		IPProfileStore ps = getItemStore().getRepository().getPProfileStore();
		impElem = getImportRoot(reader, "Catalogs");
		ps.getDomainTypeCatalog().imp(reader, descr);
		ps.getSupplyCCodeCatalog().imp(reader, descr);
		ps.getPartnerCCodeCatalog().imp(reader, descr);
		ps.getRoleCatalog().imp(reader, descr);

		impElem = getImportRoot(reader, "Tokens");
	
		if(impElem!=null){
				while ((impElem = getImportRoot(reader, "Token", true)) != null) {
					ks.addToken(impElem, descr);
				}
			
		}
		
		impElem = getImportRoot(reader, "AuthSources");
		if(impElem!=null){
			String defInt = impElem.getAttribute("defInt");
			String defExt = impElem.getAttribute("defExt");
			while ((impElem = getImportRoot(reader, "LdapInfo", true)) != null) {
				try{
					String name = impElem.getAttribute("_id");
					ILdapInfo info = getLdapInfoByName(name);
					// Only LDAP entries not already present are created and imported. Existing
					// entries are left untouched, and so are their default settings.
					if (info == null) {
					
						// The category is taken from the "category" attribute when that attribute
						// exists, and from "cat" otherwise.
						Attr cate = impElem.getAttributeNode("category");
						String infoCat = null;
						if(cate!=null){
                             infoCat = impElem.getAttribute("category");
						}else{
							infoCat = impElem.getAttribute("cat");
						}
						 
						// LDAP entries are keyed as "<category>_<alias>" (see
						// combineLdapInfoName), and addLdapInfo adds the category prefix again. So
						// it is stripped here first. For example, category X and stored name
						// "X_corp" give alias "corp", which is re-keyed as "X_corp".
						String name2 = name.replaceFirst(infoCat+ "_","");
						LdapCategory c = LdapCategory.fromString(infoCat);
						info = addLdapInfo(name2, c);
						descr.setDescriptor(impElem);
						info.imp(reader, descr);
						// The imported entry becomes the default only when its full stored name
						// matches the defInt or defExt value written by exp.
						if (c == LdapCategory.INTERNAL && name.equals(defInt)) {
							setDefaultLdapInternal(info);
						} else if (c == LdapCategory.EXTERNAL && name.equals(defExt)) {
							setDefaultLdapExternal(info);
						}
					}
				}catch (Exception e) {
					throw new B2BException(e);
				}
			}
		}
		//import presaved resources for GS-PX plugin
		Iterator<IStoreItem> plugins = getItemStore().getRepository().getOperationStore()
				.getPlugins().values().iterator();
		while (plugins.hasNext()) {
			   // Presaved file resources are read only when a plugin named GS-PX is installed,
			   // which matches the condition used when exporting.
			   if(plugins.next().getName().equals("GS-PX")){
				    impElem = getImportRoot(reader, "PresavedResources", true);
				    if (impElem != null) {
				       try{		
				    	   NodeList files = impElem.getElementsByTagName("FileResources");
				    	   if (files.getLength() > 0) {	   
				    		   descr.setDescriptor(files);
				    		   ((OmUploadedFileCatalog) getItemStore()
				    				   .getRepository().getCommonStore().getUploadedFileCatalog())
				    				   .imp(reader, descr);
				    	   }
				       }catch(Exception e)
				       {
				    	   e.printStackTrace();
				       }			    	  
				    }
			   }
		}
		
		status = "Installation import for " + instId + " completed.";
		descr.getTrace().info(status);
		pane.getLine(0).set(status);
		
	}

	@Override
	public void imp(ConfigIX cfg, IDesc descr) throws B2BException {
		descr.setType(1);
		File root = new File(cfg.getTempDir(), "Servers");

		try {
			Source src = new Source(cfg, root, "install.xml");
			XMLStreamReader reader = src.getNextSourceFile();
			imp(reader, descr);
			src.finish();
		} catch (Exception e) {
			// Any failure while reading, importing or finishing the source is wrapped in a
			// B2BException.
			throw new B2BException(e);
		}
	}

	@Override
	public void exp(ConfigIX cfg) throws B2BException {
		Target target = cfg.getTarget("Servers");
		XDesc descr = new XDesc(1);
		descr.setTarget(target);
		descr.setLogpane(cfg.getLogger().bookPane());
		descr.setTrace(cfg.getTrace());
		try {
			// The whole installation goes into one install.xml under the Servers target.
			// imp(ConfigIX, IDesc) reads back the same file name.
			target.addFile("install.xml");
			target.addContent(exp(null, descr));
			target.closeFile();
			target.setFinished();
		} catch (Exception e) {
			throw new B2BException(e);
		}		
	}

	@Override
	public Element exp() throws B2BException {
		return exp(null, new XDesc(1));
	}

	@Override
	public Element exp(Element element) throws B2BException {
		return exp(element, new XDesc(1));
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem;
		String status = "Exporting installation " + getName() + "...";
		Logger.LogPane pane = descr.getLogpane().init(1);
		descr.getTrace().info(status);
		pane.getLine(0).set(status);
		
		// Write Installation record
		rootElem = getExportRoot(element, "Installation");
		// The attributes written here are the ones imp reads back. defaultHost is written only
		// when a default host exists.
		rootElem.setAttribute("_id", getName());
		rootElem.setAttribute("description", getDescription());
		rootElem.setAttribute("prefix", getPrefix());
		rootElem.setAttribute("category", getSystemFlavor().toString());
		IParticipant dh = getDefaultHost();
		if (dh != null) {
			rootElem.setAttribute("defaultHost", dh.getName());
		}
		int exported = 0;
		int totalcomps = 17;
		// Write Product groupings
		getItemStore().getRepository().getProductRegistry().exp(rootElem, descr);
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write Outbound Polling info
		Element obfpElem = (Element) rootElem.appendChild(getExportRoot(rootElem, "OBFilePollers"));
		Iterator it = getItemStore().getRepository().getOperationStore().getCompleteSetOfGrammars().values().iterator();
		while (it.hasNext()) {
			IProtocolGrammar g = (IProtocolGrammar)it.next();
			IFileTransport t = g.getOutboundFilePoller();
			if (t != null) {
				descr.addPredefinedAtt("_id", g.getName());
				t.exp(obfpElem, descr);
			}
		}
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write Server properties Record
		Element prElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"Properties"));
		Iterator<IPropertyDefinition> pid = getBcProperties().getProperties().values().iterator();
		descr.cleanup();
		while (pid.hasNext()) {
			IPropertyDefinition ipd = pid.next();
			Element propertyElement = ipd.exp(prElem, descr);
			// This property stores a user oid. It is exported as that user's display name when the
			// user can be resolved.
			if("bc.monitoring.administrator.user".equals(ipd.getName())){
				IUser user= getItemStore().getRepository().getUACStore().getUserByOid(ipd.getDefaultValue().toString());
				if (user != null) {
					propertyElement.setAttribute("value", user.getDisplayName());
				}
			}
		}
		descr.cleanup();
		// Write plugin properties Records
		Iterator<?> plugins = getItemStore().getRepository().getOperationStore()
				.getPlugins().values().iterator();
		Element pluginsElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"PluginProperties"));
		IStoreItem si = null;
		// to check to see if GS-PX plugin is present
		boolean gspxFlag = false;
		while (plugins.hasNext()) {
			si = (IStoreItem) plugins.next();
			si.exp(pluginsElem, descr);	
			if(si.getName().equals("GS-PX")){
				gspxFlag = true;
			}
		}		
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write CredAlerter properties
		Element alertElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"CredAlerter"));
		IStoreItem alertInfo = null;
		Iterator alrIt = getKeyStoreAlertInfos().values().iterator();
		while (alrIt.hasNext()) {
			alertInfo = (IStoreItem) alrIt.next();
			alertInfo.exp(alertElem, descr);
		}
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write Proxy Records
		Element pxyElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"Proxies"));
		Iterator pxIt = getProxyInfos().values().iterator();
		descr.setDescriptor(this);
		while (pxIt.hasNext()) {
			IStoreItem pe = (IStoreItem) pxIt.next();
			pe.exp(pxyElem, descr);
		}
		
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write JDBC info records
		Element jdbcElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"Jdbcs"));
		Iterator jdbcIt = getJdbcInfos().values().iterator();
		descr.setDescriptor(this);
		while (jdbcIt.hasNext()) {
			IStoreItem pe = (IStoreItem) jdbcIt.next();
			pe.exp(jdbcElem, descr);
		}		
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		
		// Write Monitoring and Logging Record
		getMonAndLog().exp(rootElem, descr);
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write DMZ Record
		getDmzInfo().exp(rootElem, descr);
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write Intercomponent info Records
		Element ppElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"PPInfo"));
		
		// Write Intercomponent Queue/Topics
		Element inElem = (Element) ppElem.appendChild(getExportRoot(rootElem,
				"Inbound"));
		Element outElem = (Element) ppElem.appendChild(getExportRoot(rootElem,
				"Outbound"));
		BCTransportType ppT = getIntercomponentsInfo().getPrivProcType();
		// The transport type is written on PPInfo, and imp reads it back before importing the
		// Inbound and Outbound children.
		ppElem.setAttribute("transportType", ppT.toString());
		getIntercomponentsInfo().getPrivProcIntoBmh(ppT).exp(inElem, descr);
		getIntercomponentsInfo().getBmhOutToPrivProc(ppT).exp(outElem, descr);
				
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write Intercomponent Queue/Topics
		getIntercomponentsInfo().exp(rootElem, descr);
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write SmartRoute client record
		getItemStore().getRepository().getSystemStore().getSmartRouteClient().exp(rootElem, descr);
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write PublicSmartRoute client record
		getItemStore().getRepository().getSystemStore().getPublicSmartRouteClient().exp(rootElem, descr);
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// Write trusted certificates
		Element tcsElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"TrustedCerts"));
		tcsElem = (Element) tcsElem.appendChild(getExportRoot(rootElem,
				"Credentials"));
		java.security.cert.X509Certificate[] tcs = getItemStore().getRepository().
		getKeyStore().getTrustedCertificates();
		// A certificate that fails to encode is left out, and the remaining ones are still
		// exported.
		for (X509Certificate c : tcs) {
			try {
				Element tcElem = (Element) tcsElem.appendChild(getExportRoot(rootElem,
						"CertificateCredential"));
				tcElem.setAttribute("content", Base64.encode(c.getEncoded()));
			} catch (Exception e) {}
		}
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		// PPRofiles Data
		// Write out Catalogs
		Element catsElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"Catalogs"));
		Element domcatElem = (Element) catsElem.appendChild(getExportRoot(
				rootElem, "DomainCatalog"));
		Element sccatElem = (Element) catsElem.appendChild(getExportRoot(
				rootElem, "SCCCatalog"));
		Element pccatElem = (Element) catsElem.appendChild(getExportRoot(
				rootElem, "PCCCatalog"));
		Element rcatElem = (Element) catsElem.appendChild(getExportRoot(
				rootElem, "RoleCatalog"));
		Iterator<IStoreItem> ci = getItemStore().getRepository().getPProfileStore().getDomainTypeCatalog()
				.getDomainTypes().values().iterator();
		while (ci.hasNext()) {
			(ci.next()).exp(domcatElem, descr);
		}
		ci = getItemStore().getRepository().getPProfileStore().getSupplyCCodeCatalog().getSupplyChainCodes()
				.values().iterator();
		while (ci.hasNext()) {
			(ci.next()).exp(sccatElem, descr);
		}
		ci = getItemStore().getRepository().getPProfileStore().getPartnerCCodeCatalog()
				.getPartnerClassificationCodes().values().iterator();
		while (ci.hasNext()) {
			(ci.next()).exp(pccatElem, descr);
		}
		ci = getItemStore().getRepository().getPProfileStore().getRoleCatalog().getRoles()
				.values().iterator();
		while (ci.hasNext()) {
			(ci.next()).exp(rcatElem, descr);
		}
	
		List<IToken> tokens = getItemStore().getRepository().getKeyStore().getGsTokens();
		Element tokElem = (Element) rootElem.appendChild(getExportRoot(
				rootElem, "Tokens"));	
		IToken token = null;
		Iterator<IToken> tit = tokens.iterator();
		while(tit.hasNext()){
			token = (IToken)tit.next();
			token.exp(tokElem, descr);
		}
		// Write AuthSources Record
		List infoList = new LinkedList();
		// Internal sources come before external ones, each list in priority order.
		infoList.addAll(getLdapListInternal());
		infoList.addAll(getLdapListExternal());		
		Element authSourceElem = (Element) rootElem
			.appendChild(getExportRoot(rootElem, "AuthSources"));

		for (Object l : infoList) {
			ILdapInfo cp = (ILdapInfo)l;
			cp.exp(authSourceElem, descr);
		}
		// An empty defInt or defExt means no default is set. On import, an empty value matches no
		// entry name.
		String def = getDefaultLdapInternal() == null ? "" : getDefaultLdapInternal().getName();
		authSourceElem.setAttribute("defInt", def);
		def = getDefaultLdapExternal() == null ? "" : getDefaultLdapExternal().getName();
		authSourceElem.setAttribute("defExt", def);
		
		//Write file resources for GS-PX plugin      
		Element presavedElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"PresavedResources"));
		Element fileElem = (Element) presavedElem.appendChild(getExportRoot(rootElem, "FileResources"));
		if(gspxFlag){
			IUploadedFileCatalog ufc = getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();
			for (Object name : ufc.getUploadedFiles().keySet()) {
				ufc.getUploadedFileByOid(BCUtils.splitOidFromRepoPath(ufc.getUploadedFiles().get(name)
						.toString())).exp(fileElem,descr);
			}
		}		
		exported++;
		reportStatus(pane, exported, totalcomps, status);
		descr.cleanup();
		status = "Installation export for " + getName() + " completed.";
		descr.getTrace().info(status);
		pane.getLine(0).set(status);		
		// The root is attached to the caller's element only when one is given; otherwise it is
		// returned unattached.
		if (element != null) {
			element.appendChild(rootElem);
		}
		descr.cleanup();
		return rootElem;
	}
	
	/**
	 * Report status.
	 * 
	 * @param pane
	 *            the pane
	 * @param exported
	 *            the exported
	 * @param total
	 *            the total
	 * @param status
	 *            the status
	 * 
	 * @throws B2BException
	 *             the b2 b exception
	 */

	private void reportStatus(Logger.LogPane pane, int exported, int total,
			String status) throws B2BException {
		// The progress line shows the status text followed by the percentage of sections exported
		// so far.
		pane.getLine(0).set(status + " " + Utils.getPercent(exported, total));
	}
}
