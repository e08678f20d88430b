package com.tibco.ax.fw.cfg.uac;

/**
 * A user or group's access to a configuration item
 * 
 * 
 */
public interface IGroupPermAssignment extends IPermAssignment {

    /**
     * The group this permission assignment belongs to.
     */
    public IGroup getGroup();

    /**
     * Refreshes the name of a group permission
     * 
     * @param startTime is the new name
     */

    public void refreshName(String startTime);

}
