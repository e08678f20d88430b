package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * A user or group's access to a configuration item
 * 
 * 
 */
public interface IPermAssignment extends IStoreItem {
	
	/** Constant indicating target is generic and includes all possible types */
    public static final String ALL_RESOURCE =  "ALL";

	/**
	 * Check if the permissions assignment is CREATE (for specific item), UPDATE (for specific item), READ (for specific item) or CREATE (for all items)
	 *
	 * @param uACAction is any action such as CREATE, UPDATE, DELETE, READ
	 * @return true if the permission assigned module match corresponding module
	 */

    public Boolean can(BCUACAction uACAction);

    /**
     * Tests a create permission
     *  
     * @return true if we have create permission
     */ 
    public Boolean canCreate();
  
    /**
     * Tests a update permission
     *  
     * @return true if we have update permission
     */ 
    public Boolean canUpdate();
    
    /**
     * Tests a read permission
     *  
     * @return true if we have read permission
     */ 
    public Boolean canRead();
	  
    /**
     * Tests a read audit log permission
     *  
     * @return true if we have read log audit permission
     */
    public Boolean canReadAuditLog();
	
    /**
     * Tests a delete permission
     *  
     * @return true if we have delete permission
     */ 
    public Boolean canDelete();
    
    /**
     * Sets a create permission
     * 
     * @param sc is the boolean to be set as a create permission value
     */
    
    public void setCreate(Boolean sc);
    
	   /**
     * Sets an update permission
     * 
     * @param su is the boolean to be set as an update permission value
     */
    public void setUpdate(Boolean su);
    
    /**
     * Sets a read permission
     * 
     * @param sr is the boolean to be set as a read permission value
     */
    public void setRead(Boolean sr);
    
    /**
     * Sets a read audit log permission
     * 
     * @param sra is the boolean to be set as a read audit permission value
     */
    public void setReadAuditLog(Boolean sra);
    
    /**
     * Sets a delete permission
     * 
     * @param sd is the boolean to be set as a delete permission value
     */
    public void setDelete(Boolean sd);
    
    /**
     * Sets a permission
     * 
     * @param st is the boolean to be set as a permission value
     * @param uACAction is the the action for which a permission is to be set
     */
    public void setPerm(Boolean st, BCUACAction uACAction);
    
    /**
     * Gets the target type of the permission
     * 
     * @return targetType
     */
    public String getTargetType();
    
    /**
     * Sets the target type of the permission
     * 
     * @param targetType is targetType to set
     */
    public void setTargetType(String targetType);
    
    /**
     * Gets the taget Oid
     * 
     * @return TargetOid
     */
    public String getTargetOid();
    
    /**
     * Sets the target Oid
     * 
     * @param targetOid is the targetOid to set
     */
    public void setTargetOid(String targetOid);
    
    /**
     * Gets the target name
     * 
     * @return target name
     */    
    public String getTargetName();
    
    /**
     * Gets the the target
     * 
     * @return target

     */
    public IStoreItem getTarget();
    
    /**
     * Gets the action
     * 
     * @return action
     */
    public String getAction();
    
    /**
     * Sets the action
     * 
     * @param action that is set for the permission
     */
    public void SetAction(String action);
}
