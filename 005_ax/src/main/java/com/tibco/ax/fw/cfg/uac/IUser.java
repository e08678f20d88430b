package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;

import java.util.List;
import java.util.Map;

/**
 * User
 * 
 * 
 */
public interface IUser extends IContextItem{
   
	/**
	 * Sets the first name of the user
	 * 
	 * @param firstName is the first name to be set
	 */
		
	public void setFirstName(String firstName);
	
	/**
	 * Gets the first name of the user
	 * 
	 * @return the user first name
	 */
	public String getFirstName();
    
	/**
	 * Sets the last name of the user
	 * 
	 * @param lastName is te last name to be set
	 */
	public void setLastName(String lastName);
	
	/**
	 * Gets the last name of the user 
	 * 
	 * @return the user last name
	 */
	public String getLastName();
        
	/**
	 * Returns the assigned rights map
	 * 
	 * @return the rights map
	 */
	public Map<String, Map<String, String>> getRightsMap();
    
	/**
	 * Gets the encoded rights associated with the user
	 * 
	 * @return the encoded rights
	 */
	public String getRights();

    /**
     * Sets the rights for a given module and the specified user
     * <p>
     * A list of module <code>all</code> means everything in the module
     * <p>
     * 
     * @param newRights is the encode rights string to set
     * @see #getRights()
     */
	public void setRights(String newRights);
    
	/**
	 * Checks right assigned to the user
	 * 
	 * @param module is the the name of the module
	 * @param right is the right
	 * @return true if a specified right is assigned to a specified user
	 */
	public boolean isRightEnabled(String module, String right);	
	
	/**
	 * sets a right with a specified user and a specified module
	 * 
	 * @param module (String) contains the name a of the specified module
	 * @param right (String) contains the name of the right permission
	 * @param enable (boolean) whether to set
	 */
	public void setRightEnabled (String module, String right, boolean enable);
    
	/**
	 * Adds a user permission
	 * 
	 * @see IContextItem
	 * @param targetItem is contextItem to apply to the permission being added
	 * @return a new user permisssion with added with specified target
	 */
	public IUserPermAssignment addUserPermAssignment(IContextItem targetItem);

	/**
	 * Adds a user permission
	 * 
	 * @param targetOid is string id of targetItem to add permission to
	 * @param baseClass is class of targetItem  to add permission to
	 * @return a new user permisssion with added with specified target
	 */
	public IUserPermAssignment addUserPermAssignment(String targetOid, BCUACTargetType baseClass);
		
	/**
	 * Adds a user permission for all
	 * 
	 * @see IContextItem
	 * @param targetType is contextItem to apply to the permission being added
	 * @return a new user permisssion with added with specified target
	 */
	public IUserPermAssignment addUserPermAssignmentForAllByType(BCUACTargetType targetType);

	/**
	 * Gets a list (oid, permission)  of all the specified assignments of  user permissions
	 * 
	 * @return list (oid, user permisssion entity) of all the specified assignments of  user permissions
	 */
	public Map getUserPermAssignments();

	/**
	 * Gets a list of all the specified assignments of  user permissions
	 * 
	 * @param targetOid is the oid of the list of user permission assignments to return
	 * @param baseClass is class of target of user permission assignments to return
	 * @return acollection of all the specified assignments of user permissions
	 */
	public IUserPermAssignment getUserPermAssignment(String targetOid, BCUACTargetType baseClass);

	/**
	 * Gets a list of all the specified assignments of user permissions 
	 * for a specified target context item
	 * 
	 * @param targetItem is the IContextItem to apply the permission to
	 * @return a collection of all the specified assignments of user permissions
	 * for a specified target context item
	 */
	public IUserPermAssignment getUserPermAssignment(IContextItem targetItem);

   	/**
	 * Returns a list of the user permissions assigned for a specified context item
	 * 
	 * @param targetType is the BCUACTargetType type
	 * @return a list of the user permissions assigned for a specified context item
	 */
	public List getUserPermAssignmentsByType(BCUACTargetType targetType);

   	/**
	 * Returns a list of the user permissions assignments by type for ALL of the specified
     * cfg item type
	 * 
	 * @param targetType is the BCUACTargetType type
	 * @return a list of the user permissions for ALL cfg item  with the specified item type
	 */
	public IUserPermAssignment getUserPermAssignmentForAllByType(BCUACTargetType targetType);

	/**
	 * Gets user preferences
	 * 
	 * @return the raw data containing user preferences
	 */
	public byte[] getUserPreferences();

    /**
     * Sets user preferences
     * 
     * @param userPreferences is encode user preference
     */

	public void setUserPreferences(byte[] userPreferences);
        
	/**
	 * Removes context item being removed to user permission
	 * 
	 * @param userPermAssignment to be removed
	 */
	public void removeUserPermAssignment(IUserPermAssignment userPermAssignment);
    	
	/**
	 * Removes user permission
	 * 
	 * @param targetItem is the IContextItem to remove permissions from
	 */
	public void removeUserPermAssignment(IContextItem targetItem);
    
	/**
	 * Removes user permission
	 * 
	 * @param id is the oid of target of permission to remove
	 * @param baseClass is Class of permission to remove
	 */
	public void removeUserPermAssignment(String id, BCUACTargetType baseClass);
      
	/**
	 * Removes all user permissions for a specified oid
	 * 
	 * @param id is the target OID from which to search to remove user permissions from
	 */
	public void removeUserPermAssignmentsByToid(String id);

	/**
	 * Removes a list of the user permissions assigned for a specified context item
	 * 
	 * @param targetType is BCUACTargetType type
	 */
	public void removeUserPermAssignmentForAllByType(BCUACTargetType targetType);
    
	/**
	 * The category of the user. IUACStore looks users up and removes them by name together with
	 * this category.
	 */
	public void setFlavor(BCUserCategory flavor);

	public BCUserCategory getFlavor();

	/**
	 * The partner applies to external users. addExternalUser takes the participant when the user
	 * is created.
	 */
	public void setPartner(IParticipant partner);

	public IParticipant getPartner();

	/**
	 * The partner is also held by oid, which is what getExternalUserList(nameFilter, aMaxDepth,
	 * aPartnerOid) filters on.
	 */
	public String getPartnerOid();

	public void setPartnerOid(String PartnerOid);

	/**
	 * The password is set and returned as a String. IUACStore.addAdminUser supplies one at
	 * creation.
	 */
	public void setPassword(String password);

	public String getPassword();

	/**
	 * IUACStore finds and removes admin users by this value through getAdminUserByExternalOid and
	 * removeAdminUserByExternalOid.
	 */
	public void setExternalOid(String externalOid);
	
	public String getExternalOid();
	
	/**
	 * Can also be given at creation through the isSuper argument of IUACStore.addUser.
	 */
	public void setSuper(boolean isSuper);

	public boolean isSuper();

}
