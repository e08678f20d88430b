/*
 * Extends IContextItem with one BCItemConstraintGroup value, read by getItemGroup and replaced by
 * setItemGroup.
 */
package com.tibco.ax.fw.cfg.common;

public interface IItemConstraint extends IContextItem {
    // attributes
    /**
     * 
     * @return BCItemConstraintGroup
     */
    public BCItemConstraintGroup getItemGroup();
    
    /**
     * 
     * @param itemGroup BCItemConstraintGroup
     */
    public void setItemGroup(final BCItemConstraintGroup itemGroup);
}
