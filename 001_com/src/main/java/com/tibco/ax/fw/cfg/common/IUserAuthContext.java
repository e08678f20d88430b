package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.uac.BCUserCategory;

public interface IUserAuthContext  
{
	/**
	 * User id used for the unauthenticated case.
	 */
	public static final String ANONYMOUS_UID = "ANONYMOUS"; //$NON-NLS-1$

	//resources wanting to be controlled using the UAC
	public static final String BUSINESSCONNECT = "Business Connect"; //$NON-NLS-1$
	/**
	 * The values below are the resource names passed to setAccess, canRead and canWrite. Callers
	 * must use the exact string, for example "User Management" for PERMISSIONS. The constant name
	 * is never what gets compared.
	 */
	public static final String PERMISSIONS = "User Management"; //$NON-NLS-1$
	public static final String USERS = "Users"; //$NON-NLS-1$
	public static final String GROUPS = "Groups"; //$NON-NLS-1$
	public static final String PARTICIPANTS = "Participants"; //$NON-NLS-1$
	public static final String BIZAGREEMENTS = "BizAgreements"; //$NON-NLS-1$
	public static final String OPEDITOR = "Operation Editor"; //$NON-NLS-1$
	public static final String LOGVIEWER = "Log Viewer"; //$NON-NLS-1$
	public static final String REPORTS = "Reports"; //$NON-NLS-1$
	/**
	 * Spelled "DashBoard" with a capital B. Any caller passing its own literal must match it
	 * exactly.
	 */
	public static final String DASHBOARD = "DashBoard";  //$NON-NLS-1$
	public static final String SYSSETTINGS = "System Settings"; //$NON-NLS-1$
	/**
	 * Adding a resource means adding a constant here and granting it through setAccess. Until then
	 * canRead and canWrite are checked against a name nothing has granted.
	 */
	public static final String GATEWAY = "Gateway"; //$NON-NLS-1$

	/**
	 * Set the username to the given string. This should only be done if the component
	 * acts as its own authenticator or is externally authenticated.
	 * 
	 * @param username  the component allocated unique username - may be null
	 * @param uniqueUsername the unique system-wide username - may be null
	 */
	void setUsername(String username, String uniqueUsername);
	
	/**
	 * Retrieve the username. This could be the component specific username if the
	 * component acts as its own authenticator - or the unique username (if it is
	 * externally authenticated)
	 * 
	 */
	String getUsername();
	
	/**
	 * get the fully qualified (realm/username) name of the user
	 * 
	 * @return realm/username if realm available otherwise just the username
	 * 
	 */
	String getFullUserName();

	/**
	 * Set that the user can read/write the given resource.
	 * @param resource the resource name
	 * @param read the user can read the resource
	 * @param write the user can write the resource
	 */
	void setAccess(String resource, boolean read, boolean write);

	/**
	 * Check if the collaborative user can write the given resource
	 * @param resource the name of the resource
	 * @return true if the collaborative user has write access
	 * @see IUserAuthContext
	 */
	boolean canWrite(String resource);
	
	/**
	 * Check if the collaborative user can read the given resource
	 * @param resource the name of the resource
	 * @return true if the collaborative user has read access
	 * @see IUserAuthContext
	 */
	boolean canRead(String resource);
	
	/**
	 * Determines whether this context represents the Super-Super user.
	 * 
	 * @return true if super-super
	 */
	boolean isSuperSuper();
	
	/**
	 * Define whether this context represents the Super-Super user.
	 * 
	 * @param superSuper
	 */
	void setSuperSuper(boolean superSuper);
	
	/**
	 * Determine the user's category.
	 * 
	 * @return category or null if not defined.
	 */
	BCUserCategory getCategory();
	
	/**
	 * Set the user's category.
	 * 
	 * @param category
	 */
	void setCategory(BCUserCategory category);
	
	/***
	 * For non-community sessions this method returns the 
	 * related partner's oid.
	 * 
	 * @return partner oid or null if this is not a non-community session.
	 */
	String getPartnerOid();
	/**
	 * For non-community sessions the partner oid is automatically set.
	 * @param oid
	 * @see #getPartnerOid()
	 */
	void setPartnerOid(String oid);
	
	/**
	 * Return the external id of the user.
	 * 
	 * @return external oid or null if a internal or non-community user.
	 */
	String getExternalOid();
	/**
	 * For external users the external oid is automatically set.
	 * @param externalOid
	 */
	void setExternalOid(String externalOid);
	
	/***
	 * Checks whether the UAC is switched on for this context
	 * @return true if UAC is switched on
	 */
	boolean isUACCheckSwitchedOn();
	/**
	 * Switch on the UAC permission checks for this context
	 */
	void switchOnUACCheck();
	/**
	 * Switch off the UAC permission checks for this context
	 */
	void switchOffUACCheck();

}
