package com.tibco.ax.fw.util.ldap;

public class LDAPMgrFactory {
}
