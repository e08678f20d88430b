/*
 * Declares a per user authorization context. It holds the user name and full name, read and write
 * access set per String name, a super user flag, a BCUserCategory, and partner and external oids.
 * It also has a switch that turns the UAC check on or off. String constants give an anonymous user
 * id and a set of named areas.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.uac.BCUserCategory;

/**
 * @filtered true
 */
public interface IUserAuthContext {
     
    public final static String ANONYMOUS_UID = "ANONYMOUS";	
	public final static String BUSINESSCONNECT      = "Business Connect";
	public final static String PERMISSIONS         	= "User Management";
	public final static String USERS            	= "Users";
	public final static String GROUPS            	= "Groups";
	public final static String PARTICIPANTS			= "Participants";	
	public final static String BIZAGREEMENTS	= "BizAgreements";	
	public final static String OPEDITOR 			= "Operation Editor";
	public final static String LOGVIEWER			= "Log Viewer";	
 	public final static String REPORTS 			= "Reports";
 	public final static String SYSSETTINGS 			= "System Settings";
	public final static String GATEWAY 			= "Gateway";
	                                                      
	public void setUsername(String hname, String fullname);	
	public String getUsername();
	public String getFullUserName();
	/**
	 * setAccess sets read and write together for one name, while canRead and canWrite answer each
	 * separately for a name.
	 */
	public void setAccess(String name, boolean read, boolean write);
	public boolean canWrite(String name);
	public boolean canRead(String name);
	public boolean isSuperSuper();
	public void setSuperSuper(boolean ss);
	public BCUserCategory getCategory();
	public void setCategory(BCUserCategory c);
	public String getPartnerOid();
	public void setPartnerOid(String name);
	public String getExternalOid();
	public void setExternalOid(String name);
	/**
	 * The UAC check has a no-argument on and off pair plus a boolean query, so its state is held
	 * in this context.
	 */
	public boolean isUACCheckSwitchedOn();
	public void switchOnUACCheck();
	public void switchOffUACCheck();
}
