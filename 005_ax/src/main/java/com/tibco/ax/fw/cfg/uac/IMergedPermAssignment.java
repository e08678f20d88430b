package com.tibco.ax.fw.cfg.uac;

/**
 * Contains a merged set of permissions, and distinguises between
 * permissions assigned to the user directly and permissions assined
 * through a group.
 * 
 * 
 */
public interface IMergedPermAssignment extends IPermAssignment {

    /**
     * Tests to see if we have direct access 
     * 
     * @param uACAction is the action for which we check permission
     * @return true if we have permission to make the requested action
     */

    public boolean isDirectAccess(BCUACAction uACAction);

    /**
     * Sets whether the access is direct access or group access
     * 
     * @param uACAction is the action 
     * @param b is the state of direct access
     */

    public void setDirectAccess(BCUACAction uACAction, boolean b);

    /**
     * Sets the user

     *
     * @param user is the specified user to be set
     */

    public void setUser(IUser user);

    /**
     * Gets the user
     * 
     * @return user
     */

    public IUser getUser();

}
