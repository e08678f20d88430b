package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;

/**
 * This interface represents the domain type catalog
 * 
 * 
 */
public interface IDomainTypeCatalog extends IItemCatalog
{
    /**
     * Get all domain types
     * 
     * @return A Map of all domain types
     */
    public java.util.Map getDomainTypes();

    /**
     * Get a domain type by name
     * 
     * @param parg0
     *            The domain type name
     * @return The domain type or null if none matched
     */
    public IDomainType getDomainTypeByName(String parg0);

    /**
     * Add a new domain type to show up in the IDomainTypeCatalog
     * 
     * @param parg0
     *            Domain type name
     * 
     */
    public IDomainType addDomainType(String parg0);

    /**
     * Removes a domain type
     * 
     * @param parg0
     *            Domain type to be removed
     */
    public void removeDomainType(IDomainType parg0);

    /**
     * Removes a domain type (by name)
     * 
     * @param parg0
     *            Name of the domain type to be removed
     */
    public void removeDomainTypeByName(String parg0);

}
