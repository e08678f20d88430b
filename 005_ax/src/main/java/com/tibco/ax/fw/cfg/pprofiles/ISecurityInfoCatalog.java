package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;

import java.util.Map;

/**
 * ISecurityInfoCatalog
 * 
 * This catalog is used to contain a list of  encryption and/or signing information.  
 * 
 * This catalog results in the creation of a security section
 * within the Partner Profile.
 * 
 * 
 */
public interface ISecurityInfoCatalog extends IItemCatalog {
	
	/**
	 * Add a specific signing info
	 * @return
	 */
	public ISigningInfo addSigner();
	
	/**
	 * Add a specific encryption info
	 * @return
	 */
	public IEncryptionInfo addEncrypter();
	
	
	/**
	 * Get information item by alias
	 * @param name
	 * @return information item or null (if none can 
	 * be found)
	 */
	public ISecurityInfo getInfoByName(String name);

	
	/** 
	 * Get a map of all information items, keyed
	 * by alias name, with each elment being of type 
	 * ISecurityInfo 
	 * 
	 * @return non-null map of all security information
	 */
	public java.util.Map getSecurityInfos();

    /**
     * Remove a security information object from this catalog.
     * @param info
     */
    public void removeInfo(ISecurityInfo info);
    
    /**
     * Remove a security information by name from this catalog.
     * @param name
     */
    public void removeInfoByName(String name);
}
