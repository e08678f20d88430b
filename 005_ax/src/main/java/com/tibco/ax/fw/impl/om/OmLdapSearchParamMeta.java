/*
 * Type-list definition for LDAP search parameters; both constructors pass everything to
 * OmXsiTypeListDef.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

public class OmLdapSearchParamMeta extends OmXsiTypeListDef {

    public OmLdapSearchParamMeta() {}

    public OmLdapSearchParamMeta(XmlHandlerBase backToHandler, Map atts) {
        super(backToHandler, atts);
    }

}
