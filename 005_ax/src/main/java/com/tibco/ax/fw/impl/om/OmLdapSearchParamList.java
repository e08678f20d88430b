/*
 * Holds the search-parameter fragments of one OmLdapInfo, keyed by name. createFrag builds each
 * fragment as an OmLdapSearchParam linked back to this list and to the same LDAP item. Lookups
 * read directly from the underlying fragment map.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.systems.ILdapSearchParam;
import com.tibco.ax.fw.cfg.systems.ILdapSearchParamList;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmLdapSearchParamList extends OmXmlFragList implements
        ILdapSearchParamList {
    protected OmLdapInfo mLdap;

    public OmLdapSearchParamList(OmLdapInfo ldap, OmXsiTypeListDef def,
            XmlHandlerBase bh, Map atts) {
        super(ldap, def, bh, atts);
        mLdap = ldap;
    }

    public OmLdapSearchParamList(OmLdapInfo ldap, OmXsiTypeListDef def) {
        super(ldap, def);
        mLdap = ldap;
    }

    /**
     * Passes this list as the back handler, which is what gives each parameter a non-null
     * getParent.
     */
    protected OmLdapSearchParam createFrag(OmXsiTypeDef def, Map atts) {
        return new OmLdapSearchParam(mLdap, def, this, atts);
    }

    public Map getLdapSearchParamList() {
        return getFrags();
    }

    /**
     * @see com.tibco.ax.fw.cfg.systems.ILdapSearchParamList#getLdapSearchParamByName(String
     *      name)
     */
    public ILdapSearchParam getLdapSearchParamByName(String name) {
        // Returns null when no fragment has that name, and OmLdapInfo.exp checks for that before
        // writing searchParams.
        return (ILdapSearchParam) getFrags().get(name);
    }
}
