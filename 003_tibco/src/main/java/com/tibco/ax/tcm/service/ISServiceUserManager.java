package com.tibco.ax.tcm.service;

/**
 * Self-service users: external (partner) users log in to the hosted services under their own name.
 */
public interface ISServiceUserManager {

	/**
	 * The name of the trading partner the external user belongs to.
	 */
	String getTPNameByExternalUserName(String userName) throws Exception;
}
