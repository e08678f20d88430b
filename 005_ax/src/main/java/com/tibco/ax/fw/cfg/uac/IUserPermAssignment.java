package com.tibco.ax.fw.cfg.uac;

/**
 * A user or group's access to a configuration item
 * 
 * 
 */
public interface IUserPermAssignment extends IPermAssignment {

	/**
	 * Gets the user
	 * 
	 * @return user
	 * @see IUser
	 */
	public IUser getUser();

	/**
	 * Refresh name 
	 * 
	 * @param startTime inserted as name
	 */
	public void refreshName(String startTime);

}
