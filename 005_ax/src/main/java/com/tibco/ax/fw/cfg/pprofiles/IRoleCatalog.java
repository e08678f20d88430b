package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;
import com.tibco.ax.fw.cfg.opns.IRole;

/**
 * This interface represents the role catalog
 *
 *
 */
public interface IRoleCatalog extends IItemCatalog
{
    /**
     * Gets all roles.
     *
     * @return roles for the agreement
     */
    public java.util.Map getRoles();

    /**
     * Get a role by name
     *
     * @param parg0
     *            role name to look for
     * @return role object
     */
    public IRole getRoleByName(String parg0);

    /**
     * Get a role by oid
     *
     * @param parg0 The role oid to look for.
     *
     * @return role object
     */
    public IRole getRoleByOid(String parg0);

    /**
     * Adds a new role object to this role catalog.
     *
     * @param parg0
     *            role name to be added
     * @return new role object
     */
    public IRole addRole(String parg0);

    /**
     * Removes the associated role object from this role catalog.
     *
     * @param parg0
     *            role object
     *
     */
    public void removeRole(IRole parg0);

    /**
     * Removes the role object with the given name from the agreement.
     *
     * This is a no-op if there is no such object for this catalog.
     *
     * @param parg0 role name
     *
     */
    public void removeRoleByName(String parg0);
}
