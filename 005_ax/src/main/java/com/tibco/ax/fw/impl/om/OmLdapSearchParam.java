/*
 * Holds one set of LDAP search settings (base DN, user and group filters, user name attribute and
 * user-to-group map id) as properties of an XML fragment belonging to an OmLdapInfo. Each getter
 * returns the stored value when it is non-empty and otherwise falls back to the default declared
 * in the fragment's type definition. As a result, setting a value to "" brings back the default
 * when it is next read. Setters store the value exactly as given.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.systems.ILdapInfo;
import com.tibco.ax.fw.cfg.systems.ILdapSearchParam;
import com.tibco.ax.fw.cfg.systems.ILdapSearchParamList;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class OmLdapSearchParam extends OmXmlFrag implements
        ILdapSearchParam {
    /**
     * Only the four-argument constructor sets the owner. After the two-argument constructor,
     * getParent returns null.
     */
    protected OmLdapSearchParamList mOwner;
    protected OmLdapInfo mLdap;

    public final static String BASEDN = "baseDn";

    public final static String USERFILTER = "userSearchFilter";

    public final static String GROUPFILTER = "groupSearchFilter";

    public final static String USERGRPMAPID = "userGroupMapId";

    public final static String USERNAMEATTR = "userNameAttribute";

    public OmLdapSearchParam(OmLdapInfo ldap, OmXsiTypeDef def,
            OmLdapSearchParamList backHandler, Map m) {
        super(ldap, def, backHandler, m);
        mOwner = backHandler;
        mLdap = ldap;
    }

    public OmLdapSearchParam(OmLdapInfo ldap, OmXsiTypeDef def) {
        super(ldap, def);
        mLdap = ldap;
    }

    public ILdapSearchParamList getParent() {
        return mOwner;
    }

    public String getDisplayName() {
        // The display name and the description come from the fragment's descriptors, not from its
        // stored values.
        return (String) getDescByName("displayName");
    }

    public String getDescription() {
        return (String) getDescByName("desc");
    }

    public ILdapInfo getLdapInfo() {
        return mLdap;
    }

    public String getUserNameFilter() {
        String value = null;
        IPropertyValue val = getValueByName(USERFILTER);
        // If the stored filter is "" or missing, StringUtils.isEmpty chooses the definition
        // default. If it is "(uid=a)", that string is returned. The fallback requires the
        // definition to declare this property with a non-null default.
        value = val != null && !StringUtils.isEmpty(val.toString()) ? val.toString()
                : getDefinition()
                        .getPropertyByName(USERFILTER)
                        .getDefaultValue()
                        .toString();
        return value;
    }

    public void setUserNameFilter(String val) {
        setValue(USERFILTER, val);
    }

    public String getGroupNameFilter() {
        String value = null;
        IPropertyValue val = getValueByName(GROUPFILTER);
        // Uses the same stored-or-default rule as the user filter, with the group filter property.
        value = val != null && !StringUtils.isEmpty(val.toString()) ? val.toString()
                : getDefinition()
                        .getPropertyByName(GROUPFILTER)
                        .getDefaultValue()
                        .toString();
        return value;
    }

    public void setGroupNameFilter(String val) {
        setValue(GROUPFILTER, val);
    }

    public String getBaseDn() {
        String value = null;
        IPropertyValue val = getValueByName(BASEDN);
        // Uses the same stored-or-default rule. OmLdapInfo.imp writes through setBaseDn, so an
        // empty imported baseDn still reads back as the default.
        value = val != null && !StringUtils.isEmpty(val.toString()) ? val.toString()
                : getDefinition()
                        .getPropertyByName(BASEDN)
                        .getDefaultValue()
                        .toString();
        return value;
    }

    public void setBaseDn(String val) {
        setValue(BASEDN, val);
    }

    public String getUserToGroupMapID() {
        String value = null;
        IPropertyValue val = getValueByName(USERGRPMAPID);
        // Uses the same stored-or-default rule for the user-to-group map id.
        value = val != null && !StringUtils.isEmpty(val.toString()) ? val.toString()
                : getDefinition()
                        .getPropertyByName(USERGRPMAPID)
                        .getDefaultValue()
                        .toString();
        return value;
    }

    public void setUserToGroupMapID(String val) {
        setValue(USERGRPMAPID, val);
    }

    public String getUserNameAttribute() {
        String value = null;
        IPropertyValue val = getValueByName(USERNAMEATTR);
        // Uses the same stored-or-default rule for the user name attribute.
        value = val != null && !StringUtils.isEmpty(val.toString()) ? val.toString()
                : getDefinition()
                        .getPropertyByName(USERNAMEATTR)
                        .getDefaultValue()
                        .toString();
        return value;
    }

    public void setUserNameAttribute(String val) {
        setValue(USERNAMEATTR, val);
    }
}
