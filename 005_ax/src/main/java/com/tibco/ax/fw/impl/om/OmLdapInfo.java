/*
 * Keeps one LDAP server entry: connection settings stored as named item values, plus a group of
 * XML search-parameter fragments. The fragment group is built lazily by loadDefs, either from the
 * stored SEARCH_PARAMS_LIST bytes or from the bundled ldapdef.xml default. getSearchParamList
 * triggers that load, and preSave writes the group back only if it was loaded. imp fills the
 * settings from a descriptor element in one of two attribute layouts, chosen by whether a userDN
 * attribute is present, and exp writes them out with a nested searchParams element. Passwords go
 * through RenameTextFile.rename when set and RenameTextFile.undo when read.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.systems.ILdapInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.LdapCategory;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.RenameTextFile;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmLdapInfo extends OmStoreItem implements ILdapInfo, BCConstants {
    public final static String MONIKER = "LdapInfo";

    public final static String HOST = "host";

    public final static String PORT = "port";

    public final static String BINDDN = "bindDn";

    public final static String PASSWD = "ldappasswd";

    public final static String PRIORITY = "priority";

    public final static String ISSECURE = "isSecure";

    public final static String CERTNAME = "certName";

    public final static String CATEGORY = "category";

    public final static String LDAPTYPE = "ldapType";

    public final static String SEARCH_PARAMS = "searchParams";

    public final static String LDAPINFO = "LdapInfo";

    public final static String SEARCH_PARAMS_LIST = "searchParamsList";

    public final static String ISENABLED = "isEnabled";

    public final static String ISREADONLY = "isReadOnly";

    /**
     * Stays null until loadDefs runs. preSave and toStore test for null, getSearchParamList loads
     * the group on demand, and toXml dereferences it directly.
     */
    protected OmXmlFragGroup mSearchParamList;

    public static String getGlobalMoniker() {
        return MONIKER;
    }

    protected String getMoniker() {
        return MONIKER;
    }

    public OmLdapInfo() {
        super(getGlobalMoniker());
    }

    /**
     * A cloned item goes through the same path as a freshly loaded one.
     */
    protected void onClone() {
        onLoad();
    }

    @Override
    public void preSave(SOStore store) {
        // The fragment group is serialized only if loadDefs has run; otherwise the stored value is
        // kept as it is.
        if (mSearchParamList != null) {
            setValue(SEARCH_PARAMS_LIST, StringUtil.stringToBytes(toStore()));
        }
    }

    /**
     * Each call builds a new group and parses it again from the stored value, so any fragment
     * edits not yet written by preSave are dropped.
     */
    public void loadDefs() {
        // initialize the attribute groups
        mSearchParamList = new OmXmlFragGroup(this) {
            protected String getKey() {
                return LDAPINFO;
            }

            @Override
            protected OmLdapSearchParamList createFragList(XmlHandlerBase base,
                    Map atts) {
                // Every fragment list is built against the shared grammar's LDAP search-parameter
                // list definition. The cast requires the grammar to return an OmXsiTypeListDef.
                return new OmLdapSearchParamList((OmLdapInfo) getItem(),
                        (OmXsiTypeListDef) OmConfigGrammar.dft()
                                .getLdapSearchParamList(), base, atts);
            }
        };

        byte[] bytes = getValueAsBytes(SEARCH_PARAMS_LIST);
        // When no stored bytes exist, the bundled default definition is parsed instead, so a new
        // item still gets a working fragment group.
        if (MiscUtil.isEmptyArray(bytes)) {
            mSearchParamList.parse(MiscUtil.resource2Stream(
                    "com/tibco/ax/fw/impl/resource/ldapdef.xml",
                    getClass().getClassLoader()));
        } else {
            // Stored bytes are read back through CompressionUtil, while preSave writes them with
            // StringUtil.stringToBytes.
            mSearchParamList.parse(CompressionUtil.getBytesAsStream(bytes));
        }

    }

    public String toXml() {
        // Requires loadDefs to have run first, for example through getSearchParamList, because the
        // group is used here without a null check.
        return OmUtil.wrapBCPreamble(mSearchParamList.toXml());
    }

    public String toStore() {
        // Returns null when loadDefs has not run, and preSave relies on that case being skipped.
        return (mSearchParamList == null) ? null : mSearchParamList.toStore();
    }

    public OmLdapInfo(OmServerInfo parent, String alias) {
        super(parent, getGlobalMoniker(), alias);
    }

    public IServerInfo getServerInfo() {
        return (OmServerInfo) getParent();
    }

    @Override
    public void rename(String newAlias) {
        // The stored name combines the alias with the current flavor, so the category must already
        // be set before renaming. The display name keeps the bare alias.
        String newName = OmServerInfo.combineLdapInfoName(newAlias, getFlavor());
        super.rename(newName);
        setDisplayName(newAlias);
    }

    public String getHost() {
        return getValueAsString(HOST);
    }

    public void setHost(String host) {
        setValue(HOST, host);
    }

    public String getPort() {
        return getValueAsString(PORT);
    }

    public int getPortAsInt() {
        // Parses the port string through MiscUtil, so the port can be stored as text and still
        // read as a number.
        return MiscUtil.getPortAsInt(getValueAsString(PORT));
    }

    public String getBindDn() {
        return getValueAsString(BINDDN);
    }

    public void setBindDn(String dn) {
        setValue(BINDDN, dn);
    }

    public void setPort(String port) {
        setValue(PORT, port);
    }

    public void setPriority(int priority) {
        setValue(PRIORITY, priority);
    }

    public String getPriority() {
        return getValueAsString(PRIORITY);
    }

    public int getPriorityAsInt() {
        return getValueAsInt(PRIORITY);
    }

    public void setIsSecure(boolean isSecure) {
        setValue(ISSECURE, isSecure);
    }

    public String getIsSecure() {
        return getValueAsString(ISSECURE);
    }

    public boolean getIsSecureAsBoolean() {
        return getValueAsBoolean(ISSECURE);
    }

    public void setIsEnabled(boolean isEnabled) {
        setValue(ISENABLED, isEnabled);
    }

    public String getIsEnabled() {
        return getValueAsString(ISENABLED);
    }

    public boolean getIsEnabledAsBoolean() {
        return getValueAsBoolean(ISENABLED);
    }

    public void setIsReadOnly(boolean isReadOnly) {
        setValue(ISREADONLY, isReadOnly);
    }

    public String getIsReadOnly() {
        return getValueAsString(ISREADONLY);
    }

    public boolean getIsReadOnlyAsBoolean() {
        return getValueAsBoolean(ISREADONLY);
    }

    public void setCertName(String certName) {
        setValue(CERTNAME, certName);
    }

    public String getCertName() {
        return getValueAsString(CERTNAME);
    }

    public void setPasswd(String pwd) {
        // Null and empty input both store an empty string with no transformation, and getPasswd
        // maps that back to "".
        if (null == pwd || "".equals(pwd)) {
            setValue(PASSWD, "");
        } else {
            try {
                setValue(PASSWD,
                        RenameTextFile.rename(pwd.toCharArray()));
            } catch (Exception e) {
                // Any failure inside RenameTextFile surfaces as an unchecked BCRuntimeException
                // that carries the display name.
                throw new BCRuntimeException(
                        "unable to encrypt password for Ldap:"
                        + getDisplayName());
            }
        }
    }

    @Override
    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        Element info = (Element) descr.getDescriptor();
        Attr at = info.getAttributeNode("userDN");
        // If a userDN attribute is present, this first layout applies: baseDN becomes the bind DN
        // and userDN becomes the search base DN. Otherwise the attribute names are the same ones
        // exp writes.
        if (at != null) {
            setBindDn(info.getAttribute("baseDN"));
            String pwd = info.getAttribute("pwd");
            // An absent or empty pwd leaves the existing password as it is instead of clearing it.
            if (null != pwd && !"".equals(pwd)) {
                setPasswd(pwd);
            }
            setIsSecure(Boolean.valueOf(info
                    .getAttribute("secure")));
            setCertName(info.getAttribute("cert"));

            // getSearchParamList loads the fragment group if needed, so this works even on a new
            // item.
            OmLdapSearchParam param = (OmLdapSearchParam) getSearchParamList()
                    .getLdapSearchParamByName(SEARCH_PARAMS);
            param.setBaseDn(info.getAttribute("userDN"));
        } else {
            String pwd = info.getAttribute("ldappwd");
            if (null != pwd && !"".equals(pwd)) {
                setPasswd(pwd);
            }
            setBindDn(info.getAttribute("bindDN"));
            setIsSecure(Boolean.valueOf(info
                    .getAttribute("isSecure")));
            setIsEnabled(Boolean.valueOf(info
                    .getAttribute("isEnabled")));
            setIsReadOnly(Boolean.valueOf(info
                    .getAttribute("isReadOnly")));
            setCertName(info.getAttribute("certName"));

            OmLdapSearchParam param = (OmLdapSearchParam) getSearchParamList()
                    .getLdapSearchParamByName(SEARCH_PARAMS);
            NodeList nl = info.getElementsByTagName("searchParams");
            // Every searchParams descendant writes into the same single parameter, so the last
            // element wins. With two elements, the second one's baseDn is kept.
            for (int x = 0; x < nl.getLength(); x++) {
                Element paramel = (Element) nl.item(x);
                if (paramel != null) {
                    param.setBaseDn(paramel.getAttribute("baseDn"));
                    param.setUserNameFilter(paramel
                            .getAttribute("userSearchFilter"));
                    param.setUserNameAttribute(paramel
                            .getAttribute("userNameAttribute"));
                    param.setGroupNameFilter(paramel
                            .getAttribute("groupSearchFilter"));
                    param.setUserToGroupMapID(paramel
                            .getAttribute("userGroupMapId"));
                }
            }
        }

        // Both layouts share these attributes. In the first layout, a bindDN attribute here
        // replaces the bind DN taken from baseDN.
        setDescription(info.getAttribute("description"));
        setHost(info.getAttribute("host"));
        setPort(info.getAttribute("port"));
        if (info.hasAttribute("bindDN")) {
            setBindDn(info.getAttribute("bindDN"));
        }
        // DOM getAttribute returns "" for a missing attribute, so a descriptor without a numeric
        // priority throws NumberFormatException.
        setPriority(new Integer(info.getAttribute("priority"))
                .intValue());
        setFlavor(LdapCategory.fromString(info
                .getAttribute("category")));
    }

    @Override
    public Element exp(Element element, XDesc descr) throws B2BException {
        Element rootElem = getExportRoot(element, "LdapInfo");
        rootElem.setAttribute("_id", getName());
        rootElem.setAttribute("description", getDescription());
        rootElem.setAttribute("host", getHost());
        rootElem.setAttribute("port", getPort());
        rootElem.setAttribute("bindDN", getBindDn());
        // Exports the value from getPasswd, that is, the result of RenameTextFile.undo rather than
        // the stored form.
        rootElem.setAttribute("ldappwd", getPasswd());
        rootElem.setAttribute("priority", getPriority());
        rootElem.setAttribute("isSecure", getIsSecure());
        rootElem.setAttribute("isEnabled", getIsEnabled());
        rootElem.setAttribute("isReadOnly", getIsReadOnly());
        rootElem.setAttribute("certName", getCertName());
        rootElem.setAttribute("category", getFlavor().toString());

        OmLdapSearchParam param = (OmLdapSearchParam) getSearchParamList()
                .getLdapSearchParamByName(SEARCH_PARAMS);
        // If no searchParams fragment exists, no child element is written.
        if (param != null) {
            Element searchElem = getExportRoot(rootElem,
                    "searchParams");
            searchElem.setAttribute("_id", param.getName());
            searchElem.setAttribute("description", param.getDescription());
            searchElem.setAttribute("baseDn", param.getBaseDn());
            searchElem.setAttribute("userSearchFilter",
                    param.getUserNameFilter());
            searchElem.setAttribute("userNameAttribute",
                    param.getUserNameAttribute());
            searchElem.setAttribute("groupSearchFilter",
                    param.getGroupNameFilter());
            searchElem.setAttribute("userGroupMapId",
                    param.getUserToGroupMapID());
            rootElem.appendChild(searchElem);
        }
        // With a null parent, the root element is returned without being attached anywhere.
        if (element != null) {
            element.appendChild(rootElem);
        }
        return rootElem;
    }

    public String getPasswd() {
        try {
            String pwd = getValueAsString(PASSWD);
            if (null == pwd || "".equals(pwd)) {
                return "";
            } else {
                // Reverses the transformation applied in setPasswd. Any failure is reported as an
                // unchecked exception naming this LDAP entry.
                char[] pwdc = RenameTextFile.undo(pwd);
                return new String(pwdc);
            }
        } catch (Exception e) {
            throw new BCRuntimeException(
                    "unable to decrypt saved password for Ldap:" + getDisplayName());
        }
    }

    public void setLdapType(String type) {
        setValue(LDAPTYPE, type);
    }

    public String getLdapType() {
        return getValueAsString(LDAPTYPE);
    }

    /**
     * The category is stored as its string form and converted back on every read.
     */
    public LdapCategory getFlavor() {
        return LdapCategory.fromString(getValueAsString(CATEGORY));
    }

    public void setFlavor(LdapCategory cat) {
        setValue(CATEGORY, cat.toString());
    }

    public OmLdapSearchParamList getSearchParamList() {
        // Loads the fragment group lazily. The null test that follows covers the case where
        // loadDefs leaves it unset.
        if (mSearchParamList == null) {
            loadDefs();
        }
        if (mSearchParamList != null) {
            // The fragment list is found under the SEARCH_PARAMS_LIST key, and individual
            // parameters are then looked up by SEARCH_PARAMS.
            return (OmLdapSearchParamList) mSearchParamList.getFragListByName(SEARCH_PARAMS_LIST);
        }
        return null;

    }
}
