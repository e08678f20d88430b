package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.common.IContextItem;

import java.util.List;
import java.util.Map;

/**
 * Group of users
 * 
 * 
 */
public interface IGroup extends IContextItem {


    /**
     * Adds group permission assignment to the group
     * 
     * @param targetItem to which updates pass
     * @return new IGroupPermAssignment that is being added to the group 
     */

    public IGroupPermAssignment addGroupPermAssignment(IContextItem targetItem);

    /**
     * Adds group permission assignment to the group
     * 
     * @param targetOid is Oid of target to which updates pass
     * @param targetType is BCUACTargetType  to which updates pass
     * @return new IGroupPermAssignment that is being added to the group 
     */
    public IGroupPermAssignment addGroupPermAssignment(String targetOid, BCUACTargetType targetType);

    /**
     * Adds group permission assignment to the group
     * 
     * @return new IGroupPermAssignment that is being added to the group 
     */
    public IGroupPermAssignment addGroupPermAssignmentForAllByType(BCUACTargetType targetType);

    /**
     * Gets the list of all permissions assigned to the group
     * 
     * @return the list of all permissions assigned to the group
     */

    public Map getGroupPermAssignments();

    /**
     * Gets the group permission assigned to a target in the parameter list
     * 
     * @param targetOid is oid of taregt of the permission to be returned
     * @param targetType is the BCUACTargetType of the permission to be returned
     * @return the group permission
     */

    public IGroupPermAssignment getGroupPermAssignment(String targetOid, BCUACTargetType targetType);

    /**
     * Gets the group permission assigned to a target in the parameter list
     * 
     * @param targetItem is targetItem of the permission to be returned
     * @return the group permission
     */

    public IGroupPermAssignment getGroupPermAssignment(IContextItem targetItem);

    /**
     * Gets a list of permissions of the specified type
     * 
     * @param targetType is the type of permission 
     * @return list of permission of the specified type
     */

    public List getGroupPermAssignmentsByType(BCUACTargetType targetType);

    /**
     * Gets a permission of the specified type assigned to ALL
     * 
     * @param targetType is the type to apply to the search
     * @return permission of the specified type assigned to ALL
     */

    public IGroupPermAssignment getGroupPermAssignmentForAllByType(BCUACTargetType targetType);

    /**
     * Removes a group permission
     * 
     * @param groupPermAssignment is the permission to be removed
     * 
     */

    public void removeGroupPermAssignment(IGroupPermAssignment groupPermAssignment);

    /**
     * Removes a group permission
     * 
     * @param groupPermAssignment is the permission to be removed
     * 
     */

    public void removeGroupPermAssignment(IContextItem groupPermAssignment);

    /**
     * Removes a group permission by searching by the target type and oid
     * 
     * @param targetOid is the oid of the taget off permission to be removed
     * @param targetType is the BCUACTargetType of the permission to be removed
     * 
     */

    public void removeGroupPermAssignment(String targetOid, BCUACTargetType targetType);

    /**
     * Removes all permissions for the specified target oid
     * 
     * @param targetOid is the oid of permission to be removed
     *      
     */

    public void removeGroupPermAssignmentsByToid(String targetOid);

    /**
     * Removes permission from ALL to the specified target type
     * 
     * @param targetType is the BCUACTargetType of the permission to be removed
     * 
     */

    public void removeGroupPermAssignmentForAllByType(BCUACTargetType targetType);

    /**
     * Adds a new user-group assignment
     * 
     * @param user is the user to be added
     * @return the new user-group assignment added
     */

    public IUserGroupAssignment addUserGroupAssignment(IUser user);
	
    /**
     * Adds a new user-group assignment
     * 
     * @param userOid is the oid of the user to be added
     * @return the new user-group assignment added

     */

    public IUserGroupAssignment addUserGroupAssignment(String userOid);

    /**
     * Gets a list of all user-group assignment
     * 
     * @return list of all user-group assignment
     */

    public Map getUserGroupAssignments();

    /**
     * Gets a specified user-group assignment
     * 
     * @param user is the user to be returned
     * @return specified user-group assignment
     */

    public IUserGroupAssignment getUserGroupAssignment(IUser user);

    /**
     * Gets a specified user-group assignment
     * 
     * @param userOid is the oid of the user to be returned
     * @return specified user-group assignment
     */

    public IUserGroupAssignment getUserGroupAssignment(String userOid);

    /**
     * Removes the specified user-group assignment
     * 
     * @param userGroupAssignment is specified assignment to be removed
     */

    public void removeUserGroupAssignment(IUserGroupAssignment userGroupAssignment);
    	
    /**
     * Removes the specified user
     * 
     * @param user is the specified user to be removed
     */

    public void removeUserGroupAssignment(IUser user);

    /**
     * Removes the specified user
     * 
     * @param userOid is the oid of specified user to be removed
     */

    public void removeUserGroupAssignment(String userOid);
}
