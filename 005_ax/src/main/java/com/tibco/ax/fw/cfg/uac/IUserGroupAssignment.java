/*
 * A store item that ties a user to a group. The user can be set here, but the group can only be
 * read.
 */
package com.tibco.ax.fw.cfg.uac;

import com.tibco.ax.fw.cfg.common.IStoreItem;

/**
 * User to group assignment
 * 
 * 
 */
public interface IUserGroupAssignment extends IStoreItem {

	public IGroup getGroup();

	public void setUser(IUser user);

	public IUser getUser();

}
