package com.tibco.ax.fw.cfg.common;

import java.util.Map;

/**
 * Catalog interface for IItemConstraintGroup objects.
 */
public interface IItemConstraintCatalog extends IItemCatalog {

    /**
     * Adds an IItemConstraintGroup instance of the specified IItemConstraintGroup subclaass.
     * @param itemClass
     * @param constraintName
     * @return IItemConstraint instance of the specified IItemConstraintGroup subclass
     */
    public IItemConstraint addConstraint(BCItemConstraintGroup itemClass, String constraintName);
    
    /**
     * Retrieves the IItemConstraintGroup for any subclass.
     * @param itemGroup
     * @return Map of instances of the specified IItemConstraintGroup
     */
    public Map getConstraintsByGroup(BCItemConstraintGroup itemGroup);
    
    /**
     * Retrieves the IItemConstraintGroup by name and item class.
     * @param itemGroup
     * @param constraintName
     * @return IItemConstraint instance of the specified IItemConstraintGroup subclass
     */
    public IItemConstraint getConstraintByName(BCItemConstraintGroup itemGroup, String constraintName);
    
    /**
     * Remove the IItemConstraintGroup by name and item class.
     * @param itemGroup
     * @param constraintName
     */
    public void removeConstraintByName(BCItemConstraintGroup itemGroup, String constraintName);
}
