package com.tibco.ax.fw.runtime.impl;

import java.util.List;

/**
 *	The default permission checker implementation for BP/PX rights checking.
 */
public class DefaultPermissionChecker {
	private String mUser;
	private String mTPName;
	private String mProtocol;
	private List<String> mRights;
	
	/**
	 * constructor
	 * 
	 * @param tpName			the trading partner name
	 * @param user				the full DN
	 * @param businessProtocol	the business protocol name
	 * @param rights			the user rights list. An empty list
	 * 							means this user has no rights.
	 */
	public DefaultPermissionChecker(String tpName, String user, String businessProtocol, List<String> rights) {
		mUser 		= user;
		mTPName 	= tpName;
		mProtocol 	= businessProtocol;
		// Stores the caller's list, not a copy, so later changes to it affect isAccessEnabled.
		mRights 	= rights;
	}
		
	/**
	 * Check whether current user may read/write from/to the specified trading partner.
	 * 
	 * @return	true if this user has any rights for the specified trading partner.
	 */
	public boolean isAccessEnabled() {
		// A null list is treated like an empty one, meaning no access. Any entry at all grants
		// access, whatever its value.
		if (mRights != null && mRights.size() > 0)
			return true;
		return false;
	}
	
	/**
	 * Check whether current user may read from the specified trading partner
	 * 
	 * @return	true if this user may read from the specified trading partner.
	 */
	public boolean isRighEnabled() {
		return false;
	}
	
	/**
	 * Check whether current user may write to the specified trading partner
	 * 
	 * @return	true if this user may write to the specified trading partner.
	 */
	public boolean isWriteEnabled() {
		return false;
	}
}
