package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.ConfigIX;

import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * UAC storage
 * 
 * 
 */
public interface IUACStore  extends IStore {
        
	/**
	 * Gets the list of admin users
	 * 
	 * @param nameFilter is the name to search for
	 * @return the list of admin users
	 */

	public IStoreItemList getAdminUserList(String nameFilter);
		
	/**
	 * Gets the list of admin users
	 * 
	 * @param nameFilter is the name to search for
	 * @param aMaxDepth is the maximum nuber of instances to return
	 * @return the list of admin users
	 */
	public IStoreItemList getAdminUserList(String nameFilter, int aMaxDepth);

	/**
	 * Gets the list of internal users
	 * 
	 * @param nameFilter is the name to users 
	 * @return the list of internal users
	 */

	public IStoreItemList getInternalUserList(String nameFilter);
		
	/**
	 * Gets the list of internal users
	 * 
	 * @param nameFilter is the name to search for
	 * @param aMaxDepth is the maximum nuber of instances to return
	 * @return the list of internal users
	 */
	public IStoreItemList getInternalUserList(String nameFilter, int aMaxDepth);

	/**
	 * Gets the list of external users
	 * 
	 * @param partner is the partner to search for
	 * @return the list of external users
	 */

    public IStoreItemList getExternalUserList(IParticipant partner);
    
	/**
	 * Gets the list of external users
	 * 
	 * @param nameFilter is the name to search for
	 * @return the list of external users
	 */
	public IStoreItemList getExternalUserList(String nameFilter);
		
	/**
	 * Gets the list of external users
	 * 
	 * @param nameFilter is the name to search for
	 * @param aMaxDepth is the maximum nuber of instances to return
	 * @return the list of external users
	 */
	public IStoreItemList getExternalUserList(String nameFilter, int aMaxDepth);

	/**
	 * Gets the list of external users
	 * 
	 * @param nameFilter is the name to search for
	 * @param aMaxDepth is the maximum nuber of instances to return
	 * @param aPartnerOid is the specificed partner
	 * @return the list of external users
	 */
	public IStoreItemList getExternalUserList(String nameFilter, int aMaxDepth, String aPartnerOid);

	/**
	 * Gets the list of groups
	 * 
	 * @return the list of groups
	 */
	
	public IStoreItemList getGroupList();
	
	/**
	 * Gets the list of groups
	 * 
	 * @param nameFilter is the name to search for
	 * @return the list of groups
	 */
	public IStoreItemList getGroupList(String nameFilter);

	/**
	 * Gets the list of groups
	 * 
	 * @param nameFilter is the name to search for
	 * @param aMaxDepth is the maximum nuber of instances to return
	 * @return the list of groups
	 */
	public IStoreItemList getGroupList(String nameFilter, int aMaxDepth);
	
    /**
     * Adds an admin user
     * 
     * @param name is the name of the admin user to be added 
     * @param password is the password of the admin user to be added 
     * @return the newly created admin user
     */
    public IUser addAdminUser(String name, String password);

    /**
     * Adds an internal user
     * 
     * @param name is the name of the user to be added 
     * @return the newly created internal user
     */
    public IUser addInternalUser(String name);


    /**
     * Adds an external uer
     * 
     * @param name is the name of the user to be added 
     * @param partner is the partner of the user to be added 
     * @return the newly created external user
     */
    public IUser addExternalUser(String name, IParticipant partner);

    /**
     * Adds a user
     * 
     * @param name is the name of the user to be added  
     * @param flavor is the flavour of the user to be added 
     * @param firstName is the first name of the user to be added 
     * @param lastName is the last name of the user to be added 
     * @param isSuper is the super level of the user to be added 
     * @return the newly created user
     */
    public IUser addUser(String name, BCUserCategory flavor, String firstName, String lastName, boolean isSuper);

    /**
     * Adds a user
     * 
     * @param name is the name of the user to be added  
     * @param flavor is the flavour of the user to be added 
     * @param firstName is the first name of the user to be added 
     * @param lastName is the last name of the user to be added 
     * @return the newly created user
     */
    public IUser addUser(String name, BCUserCategory flavor, String firstName, String lastName);
        
    /**
     * Binds a user 
     * 
     * @param user is the user to be bound
     */
    public void bindUser(IUser user);
        
    /**
     * Gets the user by specified oid
     * 
     * @param oid is the oid of the user to find
     * @return the user with specified oid
     */
    public IUser getUserByOid(String oid);

    /**
     * Gets the specified admin user
     * 
     * @param name is the name of the admin to find
     * @return the specified admin user
     */
    public IUser getAdminUser(String name);

    /**
     * Gets the specified internal user
     * 
     * @param name is the name of the user to find
     * @return the specified internal user
     */
    public IUser getInternalUser(String name);

    /**
     * Gets the specified external user
     * 
     * @param name is the name of the user to find
     * @return the specified external user
     */
    public IUser getExternalUser(String name);
        
    /**
     * Gets the admin user by external oid
     * 
     * @param externalOid is the external oid to find
     * @return the admin user
     * by external oid
     */
    public IUser getAdminUserByExternalOid(String externalOid);

    /**
     * Gets the user
     * 
     * @param name of user to be found 
     * @param flavor of user to be found 
     * @return the user
     */
    public IUser getUser(String name, BCUserCategory flavor);
        
    /**
     * Gets a list (oid, user) of all/match users
     * 
     * @return list of all/matched users
     */
    public Map<String, IUser> getUsers();
	
    /**
     * Removes a user from the list
     * 
     * @param user is user to be removed
     * 
     */
    public void removeUser(IUser user);

	/**
	 * Removes a user from the list
	 * 
     * @param name is name of user to be removed     
     * @see #removeUser(IUser)
     */
	public void removeUserByName(String name);

    /**
     * Removes the specified admin user
     * 
     * @param name
     */
	public void removeAdminUser(String name);

    /**
     * Removes the specified internal user
     * 
     * @param name
     */
	public void removeInternalUser(String name);
    
    /**
     * Removes a user from the list by the external oid (for Administration user)
     * 
     * @param externalOid is external oid of user to be removed     
     */
    public void removeAdminUserByExternalOid(String externalOid);

    /**
     * Removes a user from the list by the user name and flavor
     * 
     * @param userName is name of user to be removed 
     * @param UserFlavor is flavor of user to be removed 
     */
	public void removeUser(String userName, BCUserCategory UserFlavor);

    /**
     * Renames the user
     * 
     * @param user is user to be renamed
     * @param name is new name given to user
     */
    public void renameUser(IUser user, String name);

    /**
     * Adds a group
     * 
     * @param name is name of group to be added
     * @return an IGroup is returned
     */
    public IGroup addGroup(String name);

	/**
     * Gets the group
     * 
     * @param oid is the oid of the group to be returend
     * @return the IGroup is returned
     */
    public IGroup getGroupByOid(String oid);

    /**
     * Gets the group
     * 
     * @param name is the name of the group to be returend
     * @return the IGroup is returned
     */
    public IGroup getGroupByName(String name);

    /**
     * Gets all matched groups
     * 
     * @return all matched groups (oid, group) is returned
     */
    public Map getGroups();

    /**
     * Removes a group from the list
     * 
     * @param name is group to be removed 
     */
    public void removeGroupByName(String name);

    /**
     * Renames a group
     * 
     * @param group is group to be renamed
     * @param name is new name to be given to the group
     */
    public void renameGroup(IGroup group, String name);

    /**
     * Gets a list of user group assignments
     * 
     * @param user from which we get a list of user group assianments
     * @return a list of matched user groups (IUserGroupAssignment)
     */
    public List<IUserGroupAssignment> getUserGroupAssignments(IUser user);
        
    /**
     * Gets a list of user group assignments
     * 
     * @param userOid from which we get a list of user group assianments
     * @return a list of matched user groups (IUserGroupAssignment)
     */
    public List<IUserGroupAssignment> getUserGroupAssignments(String userOid);
    
    /**
     * Gets a list of user permission assignments
     * 
     * @param targetItem is IContextItem from which we get a list of user permission assignments
     * @return a list of user permission assignments
     */
	public List<IUserPermAssignment> getUserPermAssignments(IContextItem targetItem);

    /**
     * Gets a list of user permission assignments
     * 
     * @param targetOid is string id of cfgItem  from which we get a list of user permission assignments
     * @param targetType is string class name of cfgItem  from which we get a list of user permission assignments
     * @return a list of user permission assignments
     */
	public List<IUserPermAssignment> getUserPermAssignments(String targetOid, BCUACTargetType targetType);
        
    /**
     * Gets a list of group permission assignments
     * 
     * @param targetItem is IContextItem from which we get a list of group permission assignments
     * @return a list of group permission assignments
     */
	public List<IGroupPermAssignment> getGroupPermAssignments(IContextItem targetItem);

    /**
     * Gets a list of group permission assignments
     *
     * @param targetOid is string id of cfgItem from which we get a list of group permission assignments
     * @param targetType is string class name of cfgItem from which we get a list of group permission assignments
     * @return a list of group permission assignments
     */
	public List<IGroupPermAssignment> getGroupPermAssignments(String targetOid, BCUACTargetType targetType);
        
    /**
     * Imports the specified schema
     * 
     * @param xsd is the specified xml schema
     * @param di is the import description
     * @throws B2BException
     */
	public void imp(ConfigIX xsd, IDesc di) throws B2BException;

    /**
     * Exports the specified schema
     * 
     * @param xsd is the specified xml schema
     * @throws B2BException
     */
    public void exp(ConfigIX xsd) throws B2BException;
    
    /**
     * Exports the specified schema
     * 
     * @param xsd is the specified xml schema
     * @param users is the users to export
     * @throws B2BException
     */
    public void exp(ConfigIX xsd, IUser[] users) throws B2BException;

	/**
	 * Unlike the other exp overloads, this one works on a DOM Element with an XDesc and returns an
	 * Element instead of taking a ConfigIX. Failures surface as B2BException.
	 */
	public Element exp(Element xsd, XDesc xdesc) throws B2BException;
}
