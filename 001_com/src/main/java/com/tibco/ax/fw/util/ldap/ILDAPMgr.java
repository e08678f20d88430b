package com.tibco.ax.fw.util.ldap;

import javax.naming.NamingException;
import javax.naming.directory.DirContext;

/**
 * Opens contexts on the LDAP server of one ConnectionPrefs.
 */
public interface ILDAPMgr {

    /**
     * @return a context bound with the bind DN and password of the settings, anonymous when
     *         they have none
     */
    public DirContext getInitContext() throws NamingException;

    /**
     * @return a context bound as the given principal (a full DN), which checks its password
     */
    public DirContext connect(String principal, char[] password) throws NamingException;

    /**
     * @return a context bound as the given user: a full DN, or a name under the bind DN
     *         attribute of the settings and their base DN
     */
    public DirContext login(String user, char[] password) throws NamingException;

    /**
     * Closes the context, if any; errors are ignored.
     */
    public void close(DirContext ctx);
}
