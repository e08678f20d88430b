package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCertFileType;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStoreItem;
import com.tibco.ax.fw.crypto.MacGen;
import com.tibco.ax.fw.crypto.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.KSUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.security.AXSecurityException;
import com.tibco.security.DN;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.w3c.dom.Element;

public abstract class OmKeyStoreItem extends OmContextItem implements
		IKeyStoreItem {
	public static final String MONIKER = "KeyStoreItem";

	public static final String USERNAME = "username";
	public static final String PASSWORD = "password";
	public static final String URL = "url";
	public static final String GROUP = "group";
	public static final String USEDBY = "usedByOid";
	public static final String FILETYPE = "fileType";
	public static final String PKCS7CONTENT = "pkcs7Content";
	public static final String DNAME = "dn";
	public static final String CARESPONSE = "caResponse";
	public static final String CACERT = "caCertificate";
	public static final String KEYLENGTH = "keyLength";
	public static final String NEXTCA = "nextCANum";
	public static final String NEXTCSR = "nextCSRNum";
	public static final String SHDWID = "shdwid";
	public static final String SHDWTIME = "shdwtime";
	public static final String MAC = "mac";

	/**
	 * Marker stored in SHDWID meaning "no shadow", used instead of null.
	 */
	private static final String NOSHADOW = "0NS0";

	private boolean bShadow = false;
	private boolean bValid = true;

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	@Override
	protected String getMoniker() {
		return getGlobalMoniker();
	}

	protected OmKeyStoreItem() {
		super(getGlobalMoniker());
	}

	protected OmKeyStoreItem(String cid) {
		this();
		setValue("clazz", cid);
	}

	/**
	 * Construct a new instance with specific parent and node.
	 * 
	 * @param p
	 *            OmStoreItem parent of this node
	 * @param alias
	 *            String name of this node
	 * @param cid
	 *            String class id of this item
	 */
	protected OmKeyStoreItem(OmStoreItem p, String alias, String cid) {
		super(p, getGlobalMoniker(), alias);
		setValue("clazz", cid);
	}

	public String getPasswordAsString() {
		// Must mirror setPassword: master items use the store key from ms(), others use the
		// clear-text encoding.
		return (isMaster() ? MiscUtil.undoSecret(getPassword(), ms())
				: MiscUtil.decodeSecret(getPassword()));
	}

	public String getPassword() {
		return getValueAsString(PASSWORD);
	}

	public void setPassword(String password) {
		setValue(PASSWORD,
				isMaster() ? MiscUtil.doSecret(password, ms()) : MiscUtil
						.encodeClearText(password));
	}

	/**
	 * Stores the value exactly as given, with no encoding; the caller supplies an already encoded
	 * password.
	 */
	public void setPasswordAsIs(String password) {
		setValue(PASSWORD, password);
	}

	public void setCaCertificate(byte[] caCert) {
		setValue(CACERT, caCert);
	}

	public byte[] getCaCertificateBytes() {
		return getValueAsBytes(CACERT);
	}

	@Override
	public void store(byte[] content) {
		setValue("content", content);
	}

	public byte[] getContent() {
		return getValueAsBytes("content");
	}

	@Override
	public void setUrl(String url) {
		// An empty URL is stored as null, so getUrl returns null rather than "".
		if ("".equals(url))
			setValue(URL, null);
		else
			setValue(URL, url);
	}

	@Override
	public String getMac() {
		return getValueAsString(MAC);
	}

	@Override
	public String getUrl() {
		return getValueAsString(URL);
	}

	public BCCertFileType getCertFlavor() {
		return BCCertFileType.fromString(getValueAsString(FILETYPE));
	}

	public void setCertFlavor(BCCertFileType type) {
		setValue(FILETYPE, type.toString());
	}

	public void setUsedBy(OmStoreItem si) {
		setValue(USEDBY, (si == null ? null : si.getOidAsString()));
	}

	public String getUsedBy() {
		return getValueAsString(USEDBY);
	}

	public void setGroup(String grp) {
		// Null is stored as blank.
		setValue(GROUP, MiscUtil.nullToBlank(grp));
	}

	public String getGroup() {
		return getValueAsString(GROUP);
	}

	public void setCaResponse(byte rsp[]) {
		setValue(CARESPONSE, rsp);
	}

	public byte[] getCaResponseBytes() {
		return getValueAsBytes(CARESPONSE);
	}

	protected transient DN mDN;

	public byte[] getDNBytes() {
		return getValueAsBytes(DNAME);
	}

	public void setDN(DN dn) {
		mDN = dn;
	}

	public DN getDN() {
		return mDN;
	}

	public void setKeyLength(int keyLength) {
		setValue(KEYLENGTH, new Integer(keyLength));
	}

	public int getKeyLength() {
		return getValueAsInt(KEYLENGTH);
	}

	public void setPKCS7Content(byte pkcs7Content[]) {
		setValue(PKCS7CONTENT, pkcs7Content);
	}

	public byte[] getPKCS7Content() {
		return getValueAsBytes(PKCS7CONTENT);
	}

	/**
	 * @return the stored user name
	 */
	public String getUsername() {
		return getValueAsString(USERNAME);
	}

	public void setUsername(String uname) {
		setValue(USERNAME, uname);
	}

	/**
	 * Verifies the stored MAC and restores the DN after loading.
	 */
	@Override
	public void onLoad() {
		// The stored MAC is passed in as the salt, so the recomputed value can be compared with
		// it. If no MAC can be computed (null), the item stays valid.
		String storedMac = getValueAsString(MAC);
		String mac = mac(storedMac);
		if (mac != null) {
			if (!mac.equals(storedMac)) {
				bValid = false;
			}
		}
		maybeDNFromBytes(getValueAsBytes(DNAME));
	}

	@Override
	public boolean isValid() {
		return bValid;
	}

	/**
	 * Check whether another credential may shadow this one; a violation is
	 * reported on save.
	 * 
	 * @param ksi
	 *            the shadow credential
	 * @param getby
	 *            the switch over date
	 */
	@Override
	public void setShadow(IKeyStoreItem ksi, Date getby) {
		setShadow(ksi, getby, false);
	}

	/**
	 * Check whether another credential may shadow this one; a violation is
	 * reported on save.
	 * 
	 * @param ksi
	 *            the shadow credential
	 * @param getby
	 *            the switch over date
	 * @param ignoreTime
	 *            ignore a past date if true
	 */
	@Override
	public void setShadow(IKeyStoreItem ksi, Date getby, boolean ignoreTime) {
		// Null clears the shadow. Otherwise the checks below only record mQualifyError and do not
		// return. A later failing check overwrites an earlier one, so only the last message is
		// reported on save.
		if (ksi == null) {
			deleteShadow();
			return;
		}
		if (this == ksi) {
			mQualifyError = "A shadow credential cannot be set to itself.";
		}
		String ownc = this.getClass().getName();
		Date now = new Date();
		if (!ownc.equals(ksi.getClass().getName())) {
			mQualifyError = "A shadow credential for this item must be of type: "
					+ getValueAsString("clazz");
		}
		if (getby != null && getby.getTime() < now.getTime()) {
			if (!ignoreTime)
				mQualifyError = "The switch over time must not be in the past: "
						+ getby.toString();
		}
		String cl = getValueAsString("clazz");
		if ("C".equals(cl) || "RCRED".equals(cl))
			mQualifyError = "Setting a shadow credential for this type is not supported: "
					+ getValueAsString("clazz");
	}

	/**
	 * Set the date/time at which this credential will supersede it's shadowed
	 * credential.
	 * 
	 * @param getby
	 *            date/time when supersession will happen
	 * @see setShadow
	 */
	@Override
	public void setShadowTime(Date getby) {
		setShadowTime(getby, false);
	}

	/**
	 * Set the date/time at which this credential will supersede it's shadowed
	 * credential.
	 * 
	 * @param getby
	 *            date/time when supersession will happen
	 * @param ignoreTime
	 *            ignore a past date if true
	 * @see setShadow
	 */
	@Override
	public void setShadowTime(Date getby, boolean ignoreTime) {
		// Lookup failures are swallowed and leave sh null. When a shadow is found, validation is
		// delegated to setShadow, and this method returns without storing SHDWTIME.
		OmKeyStoreItem sh = null;
		try {
			sh = (OmKeyStoreItem) SODataSource.dft().getConnection(m_ss)
					.findObjectByOid(getValueAsString(SHDWID));
		} catch (Exception e) {
		}

		if (sh != null) {
			setShadow((IKeyStoreItem) sh, getby, ignoreTime);
			return;
		}
		if (isShadow())
			mQualifyError = "This credential is already a shadow, switch over date may not be set.";
		if (getby != null && getby.getTime() < new Date().getTime())
			if (!ignoreTime)
				mQualifyError = "The switch over time must not be in the past: "
						+ getby.toString();
		// Stored as epoch milliseconds in text, for example "1000" for one second after the epoch.
		if (getby != null)
			setValue(SHDWTIME, String.valueOf(getby.getTime()));
	}

	@Override
	public void deleteShadow() {
		// Types "C" and "RCRED" keep their shadow fields untouched, matching the rejection in
		// setShadow.
		String cl = getValueAsString("clazz");
		if ("C".equals(cl) || "RCRED".equals(cl))
			return;
		setValue(SHDWID, NOSHADOW);
		setValue(SHDWTIME, String.valueOf(0));
	}

	/**
	 * Test if this credential has a shadow.
	 * 
	 * @return true if it has shadow.
	 * @see setShadow, isShadow
	 */
	@Override
	public boolean hasShadow() {
		try {
			String shoid = (String) getValue(SHDWID);
			long shtime = getValueAsLong(SHDWTIME);

			// Requires both a real id and a nonzero time. Any read failure is reported as no
			// shadow.
			return (shoid != null && !NOSHADOW.equals(shoid) && shtime != 0);
		} catch (Exception e) {
			return false;
		}
	}

	private boolean isShadowValid() {
		try {
			String shoid = (String) getValue(SHDWID);
			long shtime = getValueAsLong(SHDWTIME);

			// The id and the switch-over time must be both set or both unset. An id equal to
			// NOSHADOW counts as unset, and so does a time of 0.
			if (((shoid == null || NOSHADOW.equals(shoid)) && shtime != 0)
					|| ((shoid != null && !NOSHADOW.equals(shoid)) && shtime == 0))
				return false;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Date getShadowTime() {
		Date ret = null;

		// A time of 0, as written by deleteShadow, or a negative time yields null.
		long shtime = getValueAsLong(SHDWTIME);

		if (shtime > 0)
			ret = new Date(shtime);
		return ret;
	}

	/**
	 * 
	 * Lookup the credential that shadows this one. It may return null because
	 * there's none, or because it's not valid.
	 * 
	 * @return The credential which will be valid in place of this one at a time
	 *         in the future, or null if none or if it can't be found.
	 * @see isValid();
	 * 
	 */
	@Override
	public IKeyStoreItem lookupShadow() {
		// Any lookup failure, including a missing or NOSHADOW id, results in null.
		OmKeyStoreItem sh = null;
		try {
			sh = (OmKeyStoreItem) SODataSource.dft().getConnection(m_ss)
					.findObjectByOid(getValueAsString(SHDWID));
		} catch (Exception e) {
		}
		if (sh != null && (!(sh instanceof IKeyStoreItem)))
			mQualifyError = "Unexpected credential type found for shadow object: "
					+ sh.getClass();
		return (IKeyStoreItem) sh;
	}

	@Override
	public Map getWhoseShadow() {
		// Finds the items whose SHDWID equals this item's oid, meaning the credentials this one
		// shadows. The returned map cannot be modified.
		MUserDefined ud = MModel.dft().getTypeByName(getGlobalMoniker());
		MProperty shadowProp = ud.getPropertyByName(SHDWID);
		SOStore store = OmUtil.sos(ss());

		QSelect qry = store.createQuery();
		QSelector sel = qry.and();
		sel.add(shadowProp, getOidAsString());

		return UnmodifiableMap.decorate(store.findObjectsBy(ud, qry));
	}

	@Override
	public boolean isShadow() {
		return bShadow;
	}

	public void becameShadow(boolean isshadow) {
		bShadow = isshadow;
	}

	/**
	 * Deserialize the DN from the byte array if it is not empty, otherwise
	 * leave it null.
	 * 
	 * @param bytes
	 */
	protected void maybeDNFromBytes(byte[] bytes) {
		// Reset first so that empty bytes or a failed read leave mDN null, never a stale value.
		mDN = null;
		if (!MiscUtil.isEmptyArray(bytes))
			try {
				// read through KSUtil's filter, which admits only the classes a DN carries
				mDN = KSUtil.decodeDN(bytes);
			} catch (Exception e) {
				e.printStackTrace();
			}
	}

	protected String mQualifyError;

	/**
	 * Called before saving to perform housekeeping and coherence checks on the
	 * stored data.
	 */
	@Override
	public void preSave(SOStore store) {
		// Qualification errors from the shadow setters are held until save. The shadow fields are
		// reset and the error cleared before throwing, so the next save is not blocked by the same
		// message.
		if (mQualifyError != null) {
			String qe = mQualifyError;
			deleteShadow();
			mQualifyError = null;
			throw new BCSecurityException(qe);
		}
		if (!isShadowValid())
			throw new BCSecurityException(
					"Credential's shadow is inconsistent, both shadow and expiration values must be specified.");

		// mDN is transient; its state only persists through the serialized DNAME bytes written
		// here.
		if (mDN == null)
			setValue(DNAME, null);
		else {

			byte[] dnBytes = null;
			try {
				ByteArrayOutputStream dnWriteStrm = new ByteArrayOutputStream();
				ObjectOutputStream oos = new ObjectOutputStream(dnWriteStrm);
				oos.writeObject(mDN);
				oos.close();
				dnBytes = dnWriteStrm.toByteArray();
			} catch (Exception e) {
				e.printStackTrace();
				dnBytes = null;
			}
			setValue(DNAME,
					(MiscUtil.isEmptyArray(dnBytes) ? null : dnBytes));
		}
		String alias = getName();
		setName(alias == null ? null : alias.trim());

		// Runs last so the MAC covers the final DN bytes and the trimmed name.
		setValue(MAC, mac());
	}

	/**
	 * Hook to set up a store crypto key to encrypt/decrypt the password.
	 * 
	 * @param key
	 *            byte array key to encrypt/decrypt passwords
	 */
	protected void setms(byte[] key) throws AXSecurityException {
	}

	/**
	 * Clear the master store key (clear store)
	 */
	protected void clrms() throws AXSecurityException {
	}

	protected char[] getRndChars(int length) {
		return Utils.getRndChars(length);
	}

	protected String mac() {
		return mac(null);
	}

	/**
	 * If the generator cannot be created, sMAC stays null and MAC checking is switched off for
	 * every item.
	 */
	private static MacGen sMAC = null;
	static {
		try {
			sMAC = MacGen.getInstance();
		} catch (Exception ex) {
		}
	}

	/**
	 * Builds the MAC from property values in sorted key order so the result does not depend on map
	 * iteration order. Null values are skipped, and "ts" and the MAC field are left out so the
	 * stored MAC never feeds into itself. Returns null when no generator exists or generation
	 * fails.
	 */
	protected String mac(String salted) {
		if (sMAC == null)
			return null;
		Map m = getPropertyValues();
		Vector v = new Vector(m.keySet());
		Collections.sort(v);
		Vector fields = new Vector();
		Iterator it = v.iterator();
		String f;
		while (it.hasNext()) {
			f = (String) it.next();
			Object o = m.get(f);
			if (o == null || f.equals("ts") || f.equals(MAC))
				continue;
			fields.add(o);
		}
		try {
			return sMAC.getMac(fields.toArray(), salted);
		} catch (Exception x) {
			x.printStackTrace();
			return null;
		}
	}

	transient protected IKeyStoreItem mOriginal;

	/**
	 * Marks this instance as a shadow of the given original.
	 * 
	 * @param original
	 */
	@Override
	public void setShadowOf(IKeyStoreItem original) {
		mOriginal = original;
	}

	@Override
	public IKeyStoreItem getShadowOf() {
		return mOriginal;
	}

	protected Element defaultExport(Element element, XDesc descr)
			throws B2BException {
		element.setAttribute("_id", getName());
		element.setAttribute("desc", getDescription());
		if (this instanceof com.tibco.ax.fw.cfg.keys.ICredential) {
			element.setAttribute("category",
					((com.tibco.ax.fw.cfg.keys.ICredential) this).getFlavor()
							.toString());
		}
		element.setAttribute("url", getUrl());
		element.setAttribute("oid", getOidAsString());
		ICredential shadow = (ICredential) lookupShadow();
		if (shadow != null) {
			element.setAttribute("shadowId", shadow.getName());
			element.setAttribute("shadowTime", Long
					.toString(getShadowTime().getTime()));
		}
		Iterator it;
		Map.Entry e;
		// Predefined attributes are applied last, so they replace any attribute of the same name
		// set above.
		for (it = descr.getPredefinedAtts().iterator(); it.hasNext();) {
			e = (Map.Entry) it.next();
			String n = (String) e.getKey();
			String v = (String) e.getValue();

			element.setAttribute(n, v);
		}
		return element;
	}

}
