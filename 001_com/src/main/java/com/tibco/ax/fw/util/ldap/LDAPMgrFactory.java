/*
 * Checks that the settings name a host and returns a new LDAPMgrImpl on each call. Null settings,
 * or a null or empty host, fail with IllegalArgumentException.
 */
package com.tibco.ax.fw.util.ldap;

import com.tibco.ax.fw.util.ldap.impl.LDAPMgrImpl;

/**
 * Gives the LDAP manager of a connection's settings.
 */
public final class LDAPMgrFactory {

    private LDAPMgrFactory() {
    }

    public static ILDAPMgr getInstance(ConnectionPrefs prefs) {
        if (prefs == null || prefs.getHost() == null || prefs.getHost().length() == 0) {
            throw new IllegalArgumentException("LDAP connection settings lack the host: " + prefs);
        }
        return new LDAPMgrImpl(prefs);
    }
}
