package com.tibco.ax.fw.cfg.migration;

import com.tibco.ax.fw.cfg.common.IItemCatalog;

import java.util.Map;

/**
 * Catalog of migration records, added per module and listed as all, completed or pending.
 */
public interface IMigrationInfoCatalog extends IItemCatalog {
    /**
     * Adds a migration info.
     * @param moduleIdentifier identifies the task/module assigned to perform
     * migration.
     * @param oldVersion previous version of configuration that will be migrated
     * by the module identified by <code>moduleIdentifier</code>.
     * @param moduleVersion version of the module that performs the migration.
     */
    public IMigrationInfo addInfo(String moduleIdentifier, String oldVersion,
        String moduleVersion);

    /**
     * Returned maps are raw, so callers cast keys and values themselves.
     */
    public Map getInfos();

    public Map getInfosCompleted();

    public Map getInfosPending();

    /**
     * Looks up by record name, which addInfo does not take as an argument.
     */
    public IMigrationInfo getInfoByName(String name);

    public void removeInfoByName(String name);
}
