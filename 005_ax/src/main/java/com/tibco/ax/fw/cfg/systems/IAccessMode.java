/*
 * Declares an IXsiTypeGroup of access-mode settings: a current category type, a property map
 * chosen by mode name, and getter and setter pairs for LDAP host, port, enablement, secure use,
 * base DN, searchable attributes and truster certificates.
 */
package com.tibco.ax.fw.cfg.systems;

import com.tibco.ax.fw.cfg.common.IXsiTypeGroup;

import java.util.Map;

/**
 * This interface contains access mode info
 * <p>
 */
public interface IAccessMode extends IXsiTypeGroup {

    /**
     * The Map is raw, so callers must cast its entries.
     */
    public Map getAccessProps(String currentMode);

    public String getCurrentCategoryType();

    public void setCurrentCategoryType(String cat);

    public String getLDAPHost();

    public void setLDAPHost(String host);

    public int getLDAPPort();

    public void setLDAPPort(int port);

    public boolean isLDAPEnabled();

    public void setLDAPEnabled(boolean isEnabled);

    public boolean useLDAPSecure();

    public void setLDAPSecure(boolean ldapSecure);

    public String getLDAPBaseDN();

    public void setLDAPBaseDN(String dn);

    public String getLDAPSearchableAttrsDN();

    public void setLDAPSearchableAttrsDN(String attrs);

    public String getLDAPTrusterServeCerts();

    public void setLDAPTrusterServeCerts(String ttsc);
}
