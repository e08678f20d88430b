/*
 * Holds the access-mode configuration of a server entry and reads it from and writes it back to
 * XML. The groups of type lists read from XML sit in mObjs, and the chosen category type sits in
 * mDecs under CURR_MODE. Each LDAP getter searches every list through getAccessProps("LDAP") and
 * reads the stored value as the property definition's default value. Each LDAP setter writes only
 * into the LDAP definition of the "AuthCategoryType" list and then flags the owning store item as
 * modified. An item must therefore be attached through setItem or ini before any setter runs.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IXsiTypeListDef;
import com.tibco.ax.fw.cfg.systems.IAccessMode;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.util.Iterator;
import java.util.Map;

import org.xml.sax.SAXException;

public class OmAccessMode extends OmXsiTypeGroup implements IAccessMode, BCConstants {

	/**
	 * Key in mDecs under which the current category type is kept, so that toXml writes it out with
	 * the other element attributes.
	 */
	protected final static String CURR_MODE = "currMode";

	/**
	 * This constructor ensures it is able to read the configuration XML
	 * 
	 * @param backToHandler
	 * @param atts
	 */
	public OmAccessMode(XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
	}

	/**
	 * Parsing constructor that also attaches the owning store item, which the setters later flag
	 * through getItem().setModified.
	 */
	public OmAccessMode(OmStoreItem i, XmlHandlerBase backToHandler, Map atts) {
		super(backToHandler, atts);
		setItem(i);
	}

	public OmAccessMode() {
		super();
	}
	public OmAccessMode(OmServerInfo p) {
		ini(p);		
	}
	public OmAccessMode(OmServerInfo p, IXsiTypeListDef list) {
		ini(p);
	}

	public void startDocument() throws SAXException {
		// Resets the inherited mInd field to -1 each time a new document starts parsing.
		mInd = -1;
	}
	/**
	 * Walks the lists in mObjs in the map's iteration order and stops at the first one that has a
	 * definition named categoryType. It returns that definition's property map, or null when no
	 * list has one.
	 */
	public Map getAccessProps(String categoryType) {
		OmXsiTypeDef mm = null;
		Iterator it = mObjs.values().iterator();
		while(it.hasNext()) {
			OmXsiTypeListDef o = (OmXsiTypeListDef)it.next();
			mm = (OmXsiTypeDef)o.getDefinitionByName(categoryType);
			if (mm != null)
				break;
		}
		return mm == null ? null : mm.getProperties();
	}
	public String getCurrentCategoryType() {
		return (String)mDecs.get(CURR_MODE);
	}
	/**
	 * Flags the owning item as modified as well, so getItem() must not be null when this is
	 * called.
	 */
	public void setCurrentCategoryType(String categoryType) {
		mDecs.put(CURR_MODE, categoryType);
		getItem().setModified(true);
	}

	/**
	 * Writes an element named by getKey() with the descs as attributes, then each child's own XML
	 * in mObjs order, then the closing tag, e.g. <AccessMode currMode="LDAP"> ... </AccessMode>.
	 */
	public String toXml() {
		StringBuffer buf = StringUtil.sb(1024);
		StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs(getKey(), getDescs()));
		if (mObjs.size() > 0) {
			Iterator it = mObjs.values().iterator();
			while (it.hasNext()) {
				OmSaxHandler sax = (OmSaxHandler) it.next();
				buf.append(sax.toXml());
			}
		}
		StringUtil.ln(buf, XmlParserUtil.toEndElement(this.getKey()));
		return buf.toString();
	}

	private void ini(OmServerInfo p) {
		setItem(p);
	}

	protected String getKey() {
		return "AccessMode";
	}
	/**
	 * Looks only in the "AuthCategoryType" list, while the getters search every list for the first
	 * "LDAP" definition.
	 */
	private OmXsiTypeDef getLDAPSettings() {
		OmXsiTypeListDef authCatType = (OmXsiTypeListDef)mObjs.get("AuthCategoryType");
		return (OmXsiTypeDef)authCatType.getDefinitionByName("LDAP");
	}
	/**
	 * True only when the current category type is exactly "LDAP".
	 */
	private boolean isLDAP() {
		if (!getCurrentCategoryType().equals("LDAP"))
			return false;
		return true;
	}
	public String getLDAPHost() {
		IPropertyDefinition val = (IPropertyDefinition)getAccessProps("LDAP").get("ldapHost");
		return val == null ? null : val.getDefaultValue().toString();
	}
	public void setLDAPHost(String ldapHost) {
		OmXsiTypeDef ldap = getLDAPSettings();
		ldap.setProp("ldapHost", ldapHost);
		getItem().setModified(true);
	}
	public int getLDAPPort() {
		IPropertyDefinition val = (IPropertyDefinition)getAccessProps("LDAP").get("ldapPort");
		// A missing port entry falls back to 389, the standard LDAP port, and a present one must
		// hold an Integer.
		return val == null ? 389 : ((Integer)val.getDefaultValue()).intValue();
	}
	public void setLDAPPort(int ldapPort) {
		OmXsiTypeDef ldap = getLDAPSettings();
		ldap.setProp("ldapPort", ldapPort);
		getItem().setModified(true);
	}
	public boolean isLDAPEnabled() {
		IPropertyDefinition val = (IPropertyDefinition)getAccessProps("LDAP").get("enableLdapAuthentication");
		// A missing entry counts as disabled, and a present one must hold a Boolean.
		return val == null ? false : ((Boolean)val.getDefaultValue()).booleanValue();
	}
	public void setLDAPEnabled(boolean bIsEnabled) {
		OmXsiTypeDef ldap = getLDAPSettings();
		ldap.setProp("enableLdapAuthentication", new Boolean(bIsEnabled));
		getItem().setModified(true);
	}
	public boolean useLDAPSecure() {
		IPropertyDefinition val = (IPropertyDefinition)getAccessProps("LDAP").get("ldapUseSecure");
		// A missing entry means no secure connection.
		return val == null ? false : ((Boolean)val.getDefaultValue()).booleanValue();
	}
	public void setLDAPSecure(boolean bIsSecure) {
		OmXsiTypeDef ldap = getLDAPSettings();
		ldap.setProp("ldapUseSecure", new Boolean(bIsSecure));
		getItem().setModified(true);
	}
	public String getLDAPBaseDN() {
		IPropertyDefinition val = (IPropertyDefinition)getAccessProps("LDAP").get("ldapDirBaseDN");
		return val == null ? null : val.getDefaultValue().toString();
	}
	public void setLDAPBaseDN(String baseDirDN) {
		OmXsiTypeDef ldap = getLDAPSettings();
		ldap.setProp("ldapDirBaseDN", baseDirDN);
		getItem().setModified(true);
	}
	public String getLDAPSearchableAttrsDN() {
		IPropertyDefinition val = (IPropertyDefinition)getAccessProps("LDAP").get("ldapSearchableAttributesListDN");
		return val == null ? null : val.getDefaultValue().toString();
	}
	public void setLDAPSearchableAttrsDN(String searchAttrsDN) {
		OmXsiTypeDef ldap = getLDAPSettings();
		ldap.setProp("ldapSearchableAttributesListDN", searchAttrsDN);
		getItem().setModified(true);
	}
	public String getLDAPTrusterServeCerts() {
		IPropertyDefinition val = (IPropertyDefinition)getAccessProps("LDAP").get("ldapTrustedServerCerts");
		return val == null ? null : val.getDefaultValue().toString();
	}
	public void setLDAPTrusterServeCerts(String certs) {
		OmXsiTypeDef ldap = getLDAPSettings();
		ldap.setProp("ldapTrustedServerCerts", certs);
		getItem().setModified(true);
	}

}
