package com.tibco.ax.fw.util.ldap.impl;

public class LDAPMgrImpl {
}
