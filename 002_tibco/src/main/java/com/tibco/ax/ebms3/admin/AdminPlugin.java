package com.tibco.ax.ebms3.admin;

/**
 * The ebMS3 plugin installer that InstallPlugin names: the ebXML plugin's installer, which
 * installs, updates and removes the ebMS3 grammar and interfaces with the ebXML ones, and the
 * runtime tables both use.
 */
public class AdminPlugin extends com.tibco.ax.ebxml.admin.AdminPlugin {
}
