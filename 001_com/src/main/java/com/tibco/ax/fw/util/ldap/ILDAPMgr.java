package com.tibco.ax.fw.util.ldap;

public interface ILDAPMgr {
}
