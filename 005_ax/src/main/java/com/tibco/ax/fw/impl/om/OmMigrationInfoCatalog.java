/*
 * Catalog of migration records in the customer's store, keyed by module name. addInfo creates a
 * record and sets its versions. The completed and pending views each run a store query on the
 * state property and return the result wrapped as an unmodifiable map. The remaining lookups and
 * removal go straight to the OmItemCatalog methods.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.migration.IMigrationInfo;
import com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;

import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

/**
 * This class is the catalog for migration info.
 * 
 */
public class OmMigrationInfoCatalog extends OmItemCatalog implements IMigrationInfoCatalog
{
    /**
     * CID for this.
     */
    public static final String CID = "MigrationInfoCatalog";

    /**
     * Creates a new instance.
     * 
     * @param store The customer's store.
     */
    public OmMigrationInfoCatalog(SOStore store)
    {
        // Passing the migration moniker makes this catalog's item type OmMigrationInfo, which the
        // casts in addInfo and getInfoByName rely on.
        super(store, OmMigrationInfo.getGlobalMoniker());
    }

    /**
     * @see com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog#addInfo(
     *      String, String, String)
     */
    public IMigrationInfo addInfo(String from, String to, String module)
    {
        // The module name becomes the item name, so getInfoByName and removeInfoByName must be
        // given the same module string.
        OmMigrationInfo i = (OmMigrationInfo)addItem(module);
        i.setPreviousVersion(from);
        i.setNewVersion(to);
        return i;
    }

    /**
     * @see com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog#getInfoByName(
     *      String)
     */
    public IMigrationInfo getInfoByName(String module)
    {
        return (IMigrationInfo)getItemByName(module);
    }

    /**
     * @see com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog#getInfos()
     */
    public Map getInfos()
    {
        return getAll();
    }

    /**
     * @see com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog#getInfosCompleted()
     */
    public Map getInfosCompleted()
    {
        // Builds a query with a single AND selector that matches items whose state equals 1,
        // meaning completed.
        MUserDefined ud = getItemType();
        MProperty p = ud.getPropertyByName(OmMigrationInfo.P_STATE);
        SOStore store = sos();
        QSelect qry = store.createQuery();
        QSelector sel = qry.and();
        sel.add(p, new Integer(1));
        // The found objects are wrapped so callers cannot add or remove entries through the
        // returned map.
        return UnmodifiableMap.decorate(store.findObjectsBy(ud, qry));
    }

    /**
     * @see com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog#getInfosPending()
     */
    public Map getInfosPending()
    {
        MUserDefined ud = getItemType();
        MProperty p = ud.getPropertyByName(OmMigrationInfo.P_STATE);
        SOStore store = sos();
        QSelect qry = store.createQuery();
        QSelector sel = qry.and();
        // Uses the same query as getInfosCompleted but matches state 0, the value set by onCreate.
        sel.add(p, new Integer(0));
        return UnmodifiableMap.decorate(store.findObjectsBy(ud, qry));
    }

    /**
     * @see com.tibco.ax.fw.cfg.migration.IMigrationInfoCatalog#removeInfoByName(
     *      String)
     */
    public void removeInfoByName(String module)
    {
        removeItemByName(module);
    }
}
