/*
 * Models a stored channel (transport) configuration. Its typed properties live in an XML fragment
 * built from a transport definition, which is found by class name and flow direction. The fragment
 * is created by setType, onLoad or resetProperties. onLoad rebuilds it from the default grammar
 * and parses the stored "content" bytes into it, and preSave serializes it back into that content.
 * Key, certificate and uploaded file are held as relations outside the fragment. Cloning, proxy
 * choice and XML import/export are built on these accessors.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCFlowDirection;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IHttpsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IRADescriptor;
import com.tibco.ax.fw.cfg.common.ITransportDefMeta;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;

/**
 * Concrete transports subclass this. getPreferredProxy and clone(OmStoreItem) branch on the
 * subclass with instanceof checks.
 */
public abstract class OmChannelInfo extends OmStoreItem implements IChannelInfo, BCConstants {

	public static final String MONIKER = "ChannelInfo";

	protected static final String __HACK__="____NONE_IND____";

	public static final String PREFIX = "prefix";

	public static final String P_URL = "URL";
	public static final String P_KEY = "keyOid";
	/**
	 * The R_ names are relation keys passed to rel and seti for the key, certificate and file
	 * items. The public P_ names are property names.
	 */
	private static final String R_KEY = "k";
	public static final String P_CERT = "certOid";
	private static final String R_CERT = "c";
	public static final String P_FILE = "fOid";
	private static final String R_FILE = "f";

	private static final String R_LOC = "loc";

	public static final String ENABLED = "enabled";
	public static final String P_DIRECTION = "direction";

	public static final String P_STORE = "store";

	/**
	 * Holds the typed property values. It stays null until setType, onLoad or resetProperties
	 * builds it, and most property accessors dereference it directly, so one of those must run
	 * first.
	 */
	protected OmXmlFrag mFrag;

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	public OmChannelInfo() {
		super(getGlobalMoniker());
	}

	/**
	 * "clazz" is the transport class name that onLoad and resetProperties use to look up the
	 * definition.
	 */
	public OmChannelInfo(String cid) {
		this();
		setValue("clazz", cid);
	}

	private OmChannelInfo(OmStoreItem p, String alias) {
		super(p, getGlobalMoniker(), alias);
	}

	public OmChannelInfo(OmStoreItem p, String alias, String cid) {
		this(p, alias);
		setValue("clazz", cid);
	}

	@Override
	public String getMoniker() {
		return MONIKER;
	}

	/**
	 * Return the protocol prefix for this channel. The result may be an empty
	 * string.
	 *
	 * @return the protocol prefix of this channel, or an empty string
	 */
	@Override
	public String getProtocolPrefix() {
		// A missing prefix property and a null value both yield "".
		IPropertyValue pv = getPropertyByName(PREFIX);
		Object obj = pv == null ? "" : pv.getValue();
		return obj == null ? "" : obj.toString();
	}

	/** set the definition for this transport. */
	public void setType(ITransportDefMeta d) {
		// The cast requires the concrete OmTransportDefMeta. The direction comes from the
		// definition, and any existing fragment is replaced by a new one built for it.
		OmTransportDefMeta def = (OmTransportDefMeta) d;
		setDirection(def.getDirection());
		mFrag = new OmXmlFrag(this, def);
	}

	@Override
	public ITransportDefMeta getMeta() {
		return (ITransportDefMeta) mFrag.getType();
	}

	@Override
	public boolean isEnabled() {
		return getValueAsBoolean(ENABLED);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Enabled is kept in the item's own value store, not in the fragment.
		setValue(ENABLED, new Boolean(enabled));
	}

	/*
	 * Channels keep no location.
	 */
	public IBizLocation getLocation() {
		// Always returns null, and setLocation ignores its argument.
		return null;
	}

	public void setLocation(IBizLocation loc) {
	}

	@Override
	public void setUrl(String url) {
		setProperty(P_URL, maybeAddPrefix(url));
	}

	@Override
	public String getUrl() {
		return asString(P_URL);
	}

	/**
	 * stores the XML form of this channel info as its content before saving
	 */
	@Override
	public void preSave(SOStore store) {
		// Keeps the fragment's name in step with the item name before the fragment is serialized
		// into "content".
		if (mFrag != null)
			mFrag.setName(getName());
		setValue("content", StringUtil.stringToBytes(toStore()));
	}

	@Override
	protected void onClone() {
		// Gives the copy its own fragment object, parsed from its content, instead of the source's
		// fragment.
		onLoad(); // instantiate the fragment
	}

	@Override
	public void onLoad() {
		// INBOUND looks in event sources and OUTBOUND looks in activities. Any other direction, or
		// an unknown class name, leaves def null, and mFrag is then left unchanged.
		OmConfigGrammar g = OmConfigGrammar.dft();

		OmTransportDefMeta def = null;
		String c = getValueAsString("clazz");
		BCFlowDirection dir = getFlow();

		if (BCFlowDirection.INBOUND == dir) {
			def = (OmTransportDefMeta) g.getEventSources().getTransportByName(c);
		} else if (BCFlowDirection.OUTBOUND == dir) {
			def = (OmTransportDefMeta) g.getActivities().getTransportByName(c);
		}
		if (def != null) {
			mFrag = new OmXmlFrag(this, def);
			mFrag.parse(getValueAsStream("content"));
		}
	}

	@Override
	public String toXml() {
		// Needs a fragment, unlike toStore, which returns null when there is none.
		return OmUtil.wrapBCPreamble(mFrag.toXml());
	}

	public String toStore() {
		return mFrag == null ? null : OmUtil.wrapBCPreamble(mFrag.toStore());
	}

	/**
	 * Sets value of given property to the given value object.
	 *
	 * @param prop
	 *            the name of the property, which can be a dotted name if the
	 *            property is nested inside objects
	 * @param obj
	 *            the new value for the property.
	 *
	 * @see IPropertyValue
	 */
	@Override
	public void setProperty(String prop, Object obj) {
		// Only properties defined by the fragment's definition can be set; any other name throws
		// BCObjectModelException. URL values get the protocol prefix even when they are set
		// through this generic path.
		OmPropertyValue pv = (OmPropertyValue) mFrag.getValueByName(prop);
		if (pv != null) {
			if (P_URL.equals(prop)) {
				obj = maybeAddPrefix((String) obj);
			}
			pv.setValue(obj);
		} else {
			throw new BCObjectModelException("unknown property: " + prop);
		}
	}

	@Override
	/** Gives the IPropertyValue for given property name. */
	public IPropertyValue getPropertyByName(String prop) {
		return mFrag.getValueByName(prop);
	}

	private String maybeAddPrefix(String url) {
		if (StringUtils.isNotEmpty(url)) {
			String x = getProtocolPrefix();
			String u = url.toLowerCase();
			if (StringUtils.isNotEmpty(x) && !u.startsWith(x))
				url = x + url;
		}
		return url;
	}

	//
	// helpers for properties
	//

	/**
	 * Get the string value of the given property.
	 */
	protected String asString(String prop) {
		OmPropertyValue pv = (OmPropertyValue) mFrag.getValueByName(prop);

		// A missing property passes null to MiscUtil, which applies the given default: "" here,
		// false in asBool, 0 in asInt and 0L in asLong.
		String s = pv == null ? null : MiscUtil.nullToBlank(pv.getValue());
		return MiscUtil.getAsString(s, "");
	}

	/**
	 * Get the boolean value of the given property.
	 */
	protected boolean asBool(String prop) {
		OmPropertyValue pv = (OmPropertyValue) mFrag.getValueByName(prop);

		String s = pv == null ? null : MiscUtil.nullToBlank(pv.getValue());
		return MiscUtil.getAsBoolean(s, false);
	}

	/**
	 * Get the int value of the given property.
	 */
	protected int asInt(String prop) {
		OmPropertyValue pv = (OmPropertyValue) mFrag.getValueByName(prop);

		String s = pv == null ? null : MiscUtil.nullToBlank(pv.getValue());
		return MiscUtil.getAsInt(s, 0);
	}

	/**
	 * Get the long value of the given property.
	 */
	protected long asLong(String prop) {
		OmPropertyValue pv = (OmPropertyValue) mFrag.getValueByName(prop);

		String s = pv == null ? null : MiscUtil.nullToBlank(pv.getValue());
		return MiscUtil.getAsLong(s, 0L);
	}

	@Override
	public BCFlowDirection getFlow() {
		// The direction is stored as a string and converted back on each call.
		return BCFlowDirection.fromString(getValueAsString(P_DIRECTION));
	}

	public void setDirection(BCFlowDirection dir) {
		// onCreate passes null, which leaves the direction unset until setType supplies one from
		// the definition.
		setValue(P_DIRECTION, MiscUtil.nullToBlank(dir));
	}

	@Override
	public void onCreate() {
		setDirection(null);
		// New channels start disabled.
		setValue(ENABLED, Boolean.FALSE);
	}

	public java.util.Map getProperties() {
		return mFrag.getValues();
	}

	@Override
	public Object copy() {
		return clone();
	}

	public Object clone(OmStoreItem parent) {
		// The copy is made by the definition's factory under the new parent, with the same name.
		// It then receives the direction, description, display name, relations, enabled flag and
		// URL, and finally the fragment's values.
		OmTransportDefMeta m = (OmTransportDefMeta) getMeta();
		OmChannelInfo cpy = (OmChannelInfo) m.createInstance(parent, getName());
		cpy.setDirection(getFlow());
		cpy.setDescription(getDescription());
		cpy.setValue("displayName", getValueAsString("displayName"));
		cpy.setCert(getCert());
		cpy.setEnabled(isEnabled());
		cpy.setFile(getFile());
		cpy.setKey(getKey());
		cpy.setUrl(getUrl());

		cpy.mFrag.clone(mFrag);
		// Runtime copies made for a binding keep this item's oid and owner oid. HTTPS copies take
		// the authentication key from the parent. The copy is then flagged as an existing,
		// unmodified item.
		if (parent instanceof OmProtocolBindingView
				|| parent instanceof OmOperationBinding) {
			cpy.setValue("oid", getOidAsString());
			cpy.setValue("ownerOid", getOwnerOid());
			if (cpy instanceof IHttpsTransport) {
				IHttpsTransport h = (IHttpsTransport) cpy;
				if (parent instanceof OmProtocolBindingView) {
					OmProtocolBindingView v = (OmProtocolBindingView) parent;
					h.setAuthenticationIdentity(v.getAuthenticationKey());
				} else if (parent instanceof OmOperationBinding) {
					OmOperationBinding b = (OmOperationBinding) parent;
					h.setAuthenticationIdentity(b.getAuthenticationKey());
				}
			}
			cpy.setDescription("cloned for runtime usage");
			cpy.setNew(false);
			cpy.setModified(false);
		}
		return cpy;
	}

	@Override
	public IProxyInfo getPreferredProxy() {
		// do we have a proxy?
		IParticipant pp = null;
		// Proxies apply only to outbound channels, or to FTP and SFTP transports in either
		// direction. Every other channel gets null.
		if (BCFlowDirection.OUTBOUND == getFlow()
				|| (this instanceof OmFtpTransport)
				|| (this instanceof OmSshFtpTransport)) {
			// proxies are relevant for outgoing connections only.
		} else {
			return null;
		}
		Object obj = getParent();
		// The participant is the enabled protocol's profile, or, under a binding view, the
		// agreement's counterparty relative to the local profile. Any other parent leaves it null.
		if (obj instanceof OmEnabledProtocol) {
			OmEnabledProtocol en = (OmEnabledProtocol) obj;
			pp = en.getProfile();
		} else if (obj instanceof OmProtocolBindingView) {
			OmProtocolBindingView bv = (OmProtocolBindingView) obj;

			IParticipant lp = bv.getProfile();
			pp = bv.getBinding().getAgreement().getCounterParty(lp);
		}

		// collect proxies from system and possibly participant.
		//
		IDmzInfo dmz = getItemStore().getRepository().getSystemStore()
				.getServerInfo().getDmzInfo();
		boolean ignore = false;
		IProxyInfo pi = null;
		IProxyInfo x = null;
		IProxyInfo ret = null;

		// A participant that does not use proxies makes the result null, except for the SMTP-like
		// transports below.
		if (pp != null) {
			ignore = !pp.getProxyUsed();
		}

		// For SMTP, SF web service and inbox transports the participant's own proxy is dropped and
		// the ignore flag is cleared. The system SMTP proxy is therefore used even if the
		// participant has proxies turned off.
		if ((this instanceof OmSmtpTransport)
				|| (this instanceof OmSfWsTransport)
				|| (this instanceof OmInboxTransport)) {
			x = pp == null ? null : pp.getPreferredSmtpProxy();
			pi = dmz.getSmtpProxy();
			if (ignore) {
				ignore = false;
				x = null; // this ignores the SMTP proxy from the participant.
			}
		} else if (this instanceof OmFtpTransport) {
			x = pp == null ? null : pp.getPreferredFtpProxy();
			pi = dmz.getFtpProxy();
		} else if (this instanceof OmHttpTransport) {
			x = pp == null ? null : pp.getPreferredHttpProxy();
			pi = dmz.getHttpProxy();
		} else if (this instanceof OmSshFtpTransport) {
			x = pp == null ? null : pp.getPreferredFtpProxy();
			pi = dmz.getFtpProxy();
		}
		// The participant's proxy wins over the system one. For example, a participant HTTP proxy
		// of null and a system HTTP proxy "p1" give "p1".
		ret = (x == null) ? pi : x;

		if (ret != null) {
			String n = ret.getName();
			// Proxies with these pass-through names count as no proxy.
			if ("HTTP_PASSTHROUGH".equals(n) || "SMTP_PASSTHROUGH".equals(n)) {
				ret = null;
			}
		}

		return (ignore ? null : ret);
	}

	public OmKeyStoreItem getKey() {
		// The related key is resolved through the key store only when the repository auto-resolves
		// shadow credentials. getCert follows the same rule.
		OmKeyStoreItem k = (OmKeyStoreItem) rel(R_KEY).getItem();
		IRepository rp = getItemStore().getRepository();
		if (k != null && rp.isAutoResolveShadowCreds())
			k = (OmKeyStoreItem)rp.getKeyStore().resolveCredential((ICredential) k);
		return k;
	}

	public void setKey(OmKeyStoreItem itm) {
		seti(R_KEY, itm);
	}

	public OmKeyStoreItem getCert() {
		OmKeyStoreItem c = (OmKeyStoreItem) rel(R_CERT).getItem();
		IRepository rp = getItemStore().getRepository();
		if (c != null && rp.isAutoResolveShadowCreds())
			c = (OmKeyStoreItem)rp.getKeyStore().resolveCredential((ICredential) c);
		return c;
	}

	@Override
	public String toDetailedString() {
		return mFrag == null ? "" : mFrag.toXml();
	}

	public void setCert(OmKeyStoreItem itm) {
		seti(R_CERT, itm);
	}

	public OmUploadedFile getFile() {
		return (OmUploadedFile) rel(R_FILE).getItem();
	}

	public void setFile(OmUploadedFile f) {
		seti(R_FILE, f);
	}

	/*
	 * the added file becomes owned by this channel.
	 */
	@Override
	public void onAddFile(OmUploadedFile f) {
		if (f != null) {
			// The file's ownerOid is set to this channel's oid before the relation is set. A null
			// file just clears the relation.
			f.setPropertyValue("ownerOid", getOidAsString());
		}
		setFile(f);
	}

	@Override
	public void onAddCredential(OmKeyStoreItem o) {
		// Private keys, SSH ones included, become the key, and certificates and SSH public keys
		// become the cert. Any other credential type is ignored.
		if (o instanceof OmPrivateKeyCredential || o instanceof OmSshPrivateKeyCredential) {
			this.setKey(o);
		}
		if (o instanceof OmCertificateCredential || o instanceof OmSshPublicKeyCredential) {
			this.setCert(o);
		}
	}

	@Override
	public void resetProperties() {
		// init them all new.
		OmConfigGrammar g = OmConfigGrammar.dft();

		// Uses the same lookup as onLoad but does not parse content, so the new fragment starts
		// from the definition alone. If no definition is found, the old fragment is kept. The key,
		// cert and file relations are always cleared, and the item is marked modified.
		OmTransportDefMeta def = null;
		String c = getValueAsString("clazz");
		BCFlowDirection dir = getFlow();

		if (BCFlowDirection.INBOUND == dir) {
			def = (OmTransportDefMeta) g.getEventSources().getTransportByName(c);
		} else if (BCFlowDirection.OUTBOUND == dir) {
			def = (OmTransportDefMeta) g.getActivities().getTransportByName(c);
		}
		if (def != null) {
			mFrag = new OmXmlFrag(this, def);
		}
		setFile(null);
		setCert(null);
		setKey(null);
		setModified(true);
	}

	@Override
	protected void postSubsume(MDynaObj other) {
		// Rebuilds the fragment from the content held after the other object is subsumed.
		onLoad();
	}

	/**
	 * merge transport attributes.
	 */
	protected IRADescriptor[] mergeAtts(IRADescriptor[] atts1,
			IRADescriptor[] atts2) {
		// A null array counts as empty. For example, arrays of 2 and 3 descriptors give one sorted
		// array of 5. Sorting uses the descriptors' natural order.
		int numatt1 = atts1 == null ? 0 : atts1.length;
		int numatt2 = atts2 == null ? 0 : atts2.length;
		IRADescriptor[] res = new IRADescriptor[numatt1 + numatt2];
		if (numatt1 > 0) {
			System.arraycopy(atts1, 0, res, 0, numatt1);
		}
		if (numatt2 > 0) {
			System.arraycopy(atts2, 0, res, numatt1, numatt2);
		}
		Arrays.sort(res);
		return res;
	}

	/**
	 * build descriptors from attribute names.
	 *
	 */
	protected IRADescriptor[] buildDescriptors(BCTransportType type,
			String[] attributes) {

		// Returns null, not an empty array, when no attribute names are given.
		if (attributes == null || attributes.length == 0)
			return null;

		OmRADescriptor[] desc = new OmRADescriptor[attributes.length];

		for (int i = 0; i < desc.length; i++) {
			desc[i] = new OmRADescriptor(type, attributes[i]);
		}
		Arrays.sort(desc);
		return desc;
	}

	@Override
	protected void onCloneOneProp(String prop, Object value) {
		// The file relation property is left out of the generic property copy.
		if (P_FILE.equals(prop)) {
			// skip
		} else {
			super.onCloneOneProp(prop, value);
		}
	}

	/**
	 * Write current instance out to provided document.
	 *
	 * @param element : element within the document to export information to.
	 * @param descr
	 *            - descriptor that holds current exchange related knowledge
	 * @return the provided element on success.
	 */

	protected Element defaultExport(Element element, XDesc descr)
			throws B2BException {

		// Writes the item's core fields as attributes. The descriptor's predefined attributes are
		// written last, so they replace any of the same name.
		element.setAttribute("_id", getName());
		element.setAttribute("desc", getDescription());
		element.setAttribute(OmChannelInfo.P_URL, getUrl());
		element.setAttribute("_type", getFlavor().toString());
		element.setAttribute(OmChannelInfo.P_DIRECTION, getFlow().toString());
		element.setAttribute(OmChannelInfo.PREFIX, getProtocolPrefix());
		element.setAttribute("isEnabled", (isEnabled()) ? "true" : "false");
		Object pt = getParent();
		if (pt instanceof IEnabledProtocol) {
			// "_ep" is written only when the parent is an enabled protocol.
			element.setAttribute("_ep", ((IEnabledProtocol)pt).getName());
		}

		Iterator<Map.Entry> it = (descr.getPredefinedAtts()).iterator();
		while (it.hasNext()) {
				Map.Entry e = it.next();
				element.setAttribute((String)e.getKey(), (String)e.getValue());
		}
		return element;
	}

	@Override
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		// All input is read from the descriptor's element attributes; the stream reader is not
		// used.
		Element impElem = ((Element) descr.getDescriptor());
		boolean b = "true".equals(impElem.getAttribute("isEnabled"));
		String key = impElem.getAttribute("authenticationCredentialName");
		String cert = impElem.getAttribute("SSLServerCredentialName");
		String certssh = impElem.getAttribute("SSHServerCredentialName");
		String url = impElem.getAttribute(OmChannelInfo.P_URL);
		String scf = impElem.getAttribute("_file");
		String s, v;

		String pk = null;
		String pc = null;
		String pf = null;
		OmPropertyValue pv;

		// Attributes that match no property are skipped. Credential and file properties only
		// record the property name, to be resolved after the loop. Non-empty passwords are decoded
		// and set directly on the value. Everything else goes through setProperty.
		Iterator<Attr> it = Utils.getAttributes(impElem);
		while (it.hasNext()) {
			Attr att = it.next();
			s = att.getName();
			v = impElem.getAttribute(s);
			pv = (OmPropertyValue) getPropertyByName(s);
			if (pv == null) {
				continue;
			}
			OmPropertyDefinition pd = (OmPropertyDefinition) pv.getDefinition();
			if (BCPropertyDataType.CRED_PKEY == pd.getFlavor()) {
				pk = s;
			} else if (BCPropertyDataType.CRED_CERT == pd.getFlavor()) {
				pc = s;
			} else if (BCPropertyDataType.UPLOADED_FILE == pd.getFlavor()) {
				pf = s; 
			} else if (BCPropertyDataType.PASSWORD == pd.getFlavor()) {
				if (StringUtils.isNotEmpty(v)) {
					v=MiscUtil.decodeSecret(v);
					pv.setValue(v);
				}
				continue;
			} else {
				// For the two script-engine properties, one engine name is rewritten to another on
				// import.
				if ((s.equalsIgnoreCase("FileScriptsEngine")
						|| s.equalsIgnoreCase("FtpScriptsEngine")) && v.equalsIgnoreCase("Mozilla Rhino"))
					v = "Nashorn";
				setProperty(s, v);
			}
		}

		// The credential is looked up on the key owner, falling back to the importer. It is
		// applied only if a private-key property appeared among the attributes; if several did,
		// the last one seen is used.
		if (StringUtils.isNotEmpty(key)) {
			IParticipant p = descr.getKeyOwner();
			p = p != null ? p : descr.getImporter();
			OmKeyStoreItem c = (OmKeyStoreItem) (p.getCredentialByName(key));
			if (pk != null) {
				setProperty(pk, c);
			}
		}
		if (StringUtils.isNotEmpty(cert)) {
			IParticipant p = descr.getCertOwner();
			p = p != null ? p : descr.getImporter();
			OmKeyStoreItem c = (OmKeyStoreItem) (p.getCredentialByName(cert));
			if (pc != null) {
				setProperty(pc, c);
			}
		}
		// The SSH server credential goes into the same certificate property as the SSL one.
		// Because it is applied after it, it wins when both are present.
		if (StringUtils.isNotEmpty(certssh)) {
			IParticipant p = descr.getCertOwner();
			p = p != null ? p : descr.getImporter();
			OmKeyStoreItem c = (OmKeyStoreItem) (p
					.getCredentialByName(certssh));
			if (pc != null) {
				setProperty(pc, c);
			}
		}
		// The file is looked up by GUID in the common store's uploaded-file catalog.
		if (StringUtils.isNotEmpty(scf)) {
			OmUploadedFileCatalog cat = (OmUploadedFileCatalog) 
					getItemStore().getRepository().getCommonStore().getUploadedFileCatalog();
			if (pf != null) {
				setProperty(pf, (OmUploadedFile) cat.getUploadedFileByGUID(scf));
			}
		}

		// Re-setting the URL last applies the protocol prefix. Any exception thrown by setUrl is
		// discarded.
		setEnabled(b);
		// also set the URL to ensure prefix is set correctly.
		try { setUrl(url); } catch (Exception e) {}
	}
}
