/*
 * Keeps the DMZ settings of a server entry: a set of inbound transports, a set of private keys
 * with one default key, and one proxy per protocol, each held as a named relation of the
 * underlying store item. Keys can be added, attached or removed, and a removal is refused while an
 * HTTPS or FTPS transport still refers to the key. Export writes the keys and transports under one
 * element. Import reads the keys first, reusing stored ones found by oid or name, and then hands
 * each transport element to the transport import utility.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IFileTransport;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTraceLevel;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmDmzInfo extends OmStoreItem implements IDmzInfo, BCConstants {
	public final static String MONIKER = "DmzInfo";
	public final static String DFN = "_dmzinfo_";

	public final static String P_SOC4 = "socks4Oid";
	public final static String P_SOC5 = "socks5Oid";
	public final static String P_HTTP = "httpOid";
	public final static String P_FTPS = "ftpsOid";
	public final static String P_SMTP = "smtpOid";
	public final static String P_DEFKEY = "defKeyOid";

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	protected String getMoniker() {
		return MONIKER;
	}

	public OmDmzInfo() {
		super(getGlobalMoniker());
	}

	/**
	 * The parent is the owning server entry; getServerInfo casts the parent back to that type.
	 */
	public OmDmzInfo(OmServerInfo p) {
		super(p, getGlobalMoniker(), DFN);
	}

	public IServerInfo getServerInfo() {
		return (OmServerInfo) getParent();
	}

	public IChannelInfo addTransport(String alias, BCTransportType type) {
		// Every transport created here is inbound, and it is added to the transport relation under
		// its alias.
		OmChannelInfo ci = OmUtil.createCI(this, alias, type, BCFlowDirection.INBOUND);
		addi(R_ICS, ci);
		return ci;
	}

	public Map getTransports() {
		return rel(R_ICS).getItems();
	}

	public IChannelInfo getTransportByName(String alias) {
		return (IChannelInfo) rel(R_ICS).getItemByName(alias);
	}

	/**
	 * Collects transports that share a base name by looking up name, then name_2, name_3 and so
	 * on, stopping at the first one that is missing. For example, with X, X_2 and X_4 stored, it
	 * returns X and X_2. X_1 is never looked up, and if X itself is absent the result is an empty
	 * array.
	 */
	public IChannelInfo[] getTransportAggregateByName(String name) {
		List channels = new LinkedList();
		String baseName = name;
		int ser = 1;
		for (IChannelInfo ci; (ci = (IChannelInfo) rel(R_ICS).getItemByName(name)) != null; name = baseName + "_" + (++ser)) {
			channels.add(ci);
		}
		return (IChannelInfo[]) channels.toArray(new IChannelInfo[channels.size()]);
	}

	public void removeTransports() {
		delItems(R_ICS);
	}

	public void removeTransportByName(String alias) {
		deli(R_ICS, alias);
	}

	public void removeTransport(IChannelInfo transport) {
		if (transport != null)
			removeTransportByName(transport.getName());
	}

	public IPrivateKeyCredential getKeyByName(String alias) {
		return (IPrivateKeyCredential) geti(R_SKS, alias);
	}

	public IPrivateKeyCredential getDefaultKey() {
		return (IPrivateKeyCredential) geti(R_DK);
	}

	public Map getKeys() {
		return rel(R_SKS).getItems();
	}

	public void setDefaultKey(IPrivateKeyCredential c) {
		seti(R_DK, c);
	}

	/**
	 * The key is first stored in the repository key store and then linked here. If it is the only
	 * key after adding, it also becomes the default, so the first key added is the default until
	 * setDefaultKey changes it.
	 */
	public IPrivateKeyCredential addKey(String alias, InputStream ds, String password) {
		OmPrivateKeyCredential c = (OmPrivateKeyCredential) getItemStore().getRepository().getKeyStore().addPrivateKeyCredential(alias, ds, password);
		addi(R_SKS, c);
		if (getKeys().size() == 1)
			setDefaultKey(c);
		return c;
	}

	/**
	 * Uses the same first-key default rule as the other addKey. The key must already be an
	 * OmPrivateKeyCredential, because it is cast before linking.
	 */
	public IPrivateKeyCredential addKey(IPrivateKeyCredential key) {
		addi(R_SKS, (OmPrivateKeyCredential) key);
		if (getKeys().size() == 1)
			setDefaultKey(key);
		return key;
	}

	/**
	 * Links the key without the first-key default rule. Import uses this method and sets the
	 * default itself from the isDefault attribute.
	 */
	public void attachKey(IPrivateKeyCredential key) {
		addi(R_SKS, (MDynaObj) key);
	}

	/**
	 * A null or empty alias is ignored. The constraint check runs before deletion, so when it
	 * throws, the key stays linked.
	 */
	public void removeKeyByName(String alias) {
		if (StringUtils.isNotEmpty(alias)) {
			constraintCheck(getKeyByName(alias));
			deli(R_SKS, alias);
		}
	}

	public void removeKey(IPrivateKeyCredential c) {
		if (c != null)
			removeKeyByName(c.getName());
	}

	public IProxyInfo getSOCKS4Proxy() {
		return (IProxyInfo) geti(R_SOC4);
	}

	public IProxyInfo getSOCKS5Proxy() {
		return (IProxyInfo) geti(R_SOC5);
	}

	/**
	 * A proxy named HTTP_PASSTHROUGH is reported as no proxy, so callers see null; setHttpProxy
	 * still stores it as given.
	 */
	public IProxyInfo getHttpProxy() {
		IProxyInfo p = (IProxyInfo) geti(R_HTTP);
		if (p != null && "HTTP_PASSTHROUGH".equals(p.getName()))
			p = null;
		return p;
	}

	public IProxyInfo getFtpProxy() {
		return (IProxyInfo) geti(R_FTPS);
	}

	/**
	 * As with HTTP, a proxy named SMTP_PASSTHROUGH is returned as null.
	 */
	public IProxyInfo getSmtpProxy() {
		IProxyInfo p = (IProxyInfo) geti(R_SMTP);
		if (p != null && "SMTP_PASSTHROUGH".equals(p.getName()))
			p = null;
		return p;
	}

	public void setSOCKS4Proxy(IProxyInfo pi) {
		seti(R_SOC4, pi);
	}

	public void setSOCKS5Proxy(IProxyInfo pi) {
		seti(R_SOC5, pi);
	}

	public void setHttpProxy(IProxyInfo pi) {
		seti(R_HTTP, pi);
	}

	public void setFtpProxy(IProxyInfo pi) {
		seti(R_FTPS, pi);
	}

	public void setSmtpProxy(IProxyInfo pi) {
		seti(R_SMTP, pi);
	}

	/**
	 * Creates one disabled inbound transport for each type in s_tt, named by the type's string
	 * form. File transports also get / as their error directory.
	 */
	public void onCreate() {
		for (int i = 0; i < s_tt.length; i++) {
			IChannelInfo ci = addTransport(s_tt[i].toString(), s_tt[i]);
			if (ci != null)
				ci.setEnabled(false);
			if (ci instanceof IFileTransport) {
				IFileTransport f = (IFileTransport) ci;
				f.setErrorDir("/");
			}
		}
	}

	/**
	 * Scans all transports for an HTTPS transport whose host identity, or an FTPS transport whose
	 * authentication identity, has the same oid as the key. On the first match it throws
	 * BCConstraintException naming the key's type and name. A null key passes, and other transport
	 * types are not checked.
	 */
	private void constraintCheck(IPrivateKeyCredential c) {
		if (c != null) {
			for (Iterator it = getTransports().values().iterator(); it.hasNext();) {
				IPrivateKeyCredential k = null;
				Object obj = it.next();
				if (obj instanceof OmHttpsTransport) {
					OmHttpsTransport http = (OmHttpsTransport) obj;
					k = http.getHostIdentity();
				} else if (obj instanceof OmFtpsTransport) {
					OmFtpsTransport f = (OmFtpsTransport) obj;
					k = f.getAuthenticationIdentity();
				}
				// the key must not be removed while a secured transport still uses it
				if (k != null && ObjectUtils.equals(c.getOidAsString(), k.getOidAsString())) { 
					OmStoreItem item = (OmStoreItem)c;  
					StringBuffer buf = StringUtil.sb(512);
					String tn = item.getType().getName();
					String n = item.getName();
					buf.append(tn).append(": ").append(n).append(", cannot be deleted as it is currently bound to one or more secured Transports");
					throw new BCConstraintException(buf.toString());
				}
			}
		}
	}

	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, MONIKER);
		Element credElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"Credentials"));

		Element tElem = (Element) rootElem.appendChild(getExportRoot(rootElem,
				"PublicTransports"));

		// Credentials come from the key store by owner rather than from the key relation, and each
		// one is fetched again by name before export.
		IKeyStore ks = getItemStore().getRepository().getKeyStore();
		IPrivateKeyCredential dk = getDefaultKey();
		String doid = dk == null ? null : dk.getOidAsString();
		for (Iterator credIt = ks.getCredentialsByOwner(this).values()
				.iterator(); credIt.hasNext();) {
			ICredential c = (ICredential) credIt.next();
			c = ks.getCredentialByName(this, c.getName(), true);
			// Sets the isDefault attribute for the next credential export by comparing its oid
			// with the default key's oid. With no default key, doid is null and every credential
			// gets false.
			descr.addPredefinedAtt("isDefault", Boolean.toString(c.getOidAsString().equals(doid)));
			c.exp(credElem, descr);
		}
		for (Iterator trIt = getTransports().values().iterator(); trIt.hasNext();) {
			((IStoreItem) trIt.next()).exp(tElem, descr);
		}

		/** add RootElement to parent */
		if (element != null)
			element.appendChild(rootElem);

		return rootElem;
	}

	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		Element rootElem = this.getImportRoot(reader, MONIKER, true);
		Element creds = (Element) rootElem.getElementsByTagName("Credentials")
				.item(0); 
		Element trps = (Element) rootElem.getElementsByTagName("PublicTransports")
				.item(0); 

		// Only PrivateKeyCredential elements under Credentials are read, while every child node of
		// PublicTransports is passed to the transport import.
		NodeList credList = creds.getElementsByTagName("PrivateKeyCredential");
		NodeList trpList = trps.getChildNodes();

		/* first, store credentials (or re-use stored) */
		OmKSHelper ks = (OmKSHelper) getItemStore().getRepository().getKeyStore();
		for (int x = 0; x < credList.getLength(); x++) {
			Element cred = (Element) credList.item(x);
			String id = cred.getAttribute("_id");
			
			// try to retrieve credential by oid reference
			String oid = cred.getAttribute("oid");
			// Lookup order is by oid in the key store, then by the _id name for this owner. A new
			// key is built from the element's content only when both lookups miss.
			IKeyStoreItem ksi = ks.getItemByOid(oid);
			if (ksi == null) {
				// if requested by oid is not found, try to get by name
				ksi = ks.getCredentialByName(this, id, true); 
				if (ksi == null) { // not found by name, create new from import
					// ignore credentials that cannot be recovered
					String c = cred.getAttribute("content");
					boolean b = ("true".equals(cred.getAttribute("isDefault")));
					String w = cred.getAttribute("password");
					byte[] bin = (c == null) ? null : CompressionUtil.fromCompressedBase64(c);
					// Without decodable content nothing is created, so that credential is skipped.
					if (bin != null) {
						InputStream inp = CompressionUtil.getBytesAsStream(bin);
						String pwd = MiscUtil.decodeSecret(w);
						OmPrivateKeyCredential pk = null; 
						try {
							pk = (OmPrivateKeyCredential) ks.addPrivateKeyCredential(id, inp, pwd);
						} catch (Exception e) {
							String msg = "Private key '"+ id + "' import for DMZ config was unsuccessful, the import process continues...";
							TracerFactory.getTracer().trace(BCTraceLevel.WARN, msg, e);
							// do not throw, skip a key that cannot be imported
							continue;
						}
						// The new credential takes the oid from the imported element, so the
						// stored key carries the same oid as the exported data.
						pk.setValue("oid", oid);
						// attachKey skips the first-key default rule, so the default comes only
						// from the isDefault attribute.
						attachKey(pk);
						if (b)
							setDefaultKey(pk);
					}
				}
			}
		} // for credentials

		/* then store transports */
		for (int x = 0; x < trpList.getLength(); x++) {
			// Runs after all credentials are processed, so any key created above is already linked
			// when the transports are imported.
			Utils.importDmzTransport((Element) trpList.item(x), this, null, null); 
		}
	}

	/**
	 * The transport types that onCreate creates, one transport each, in this order.
	 */
	private static BCTransportType[] s_tt = { BCTransportType.HTTP, BCTransportType.HTTPS,
			BCTransportType.HTTPSCA, BCTransportType.FILE, BCTransportType.FTP, BCTransportType.FTPS,
			BCTransportType.SMTP,
			BCTransportType.SSHFTP, BCTransportType.SFWS, BCTransportType.FTPD, BCTransportType.FTPSD,
			BCTransportType.SFTPD,
	};

	/**
	 * Relation names: sks holds the keys, dk the single default key and ics the transports; each
	 * of the remaining names holds one proxy.
	 */
	private static final String R_SKS = "sks";
	private static final String R_DK = "dk";
	private static final String R_ICS = "ics";
	private static final String R_SOC4 = "socks4";
	private static final String R_SOC5 = "socks5";
	private static final String R_HTTP = "http";
	private static final String R_FTPS = "ftps";
	private static final String R_SMTP = "smtp";
}
