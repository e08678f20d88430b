/*
 * Records the migration of one module: the item name is the module identifier, with from and to
 * version strings, a completion flag and an optional byte payload. An instance created with a
 * parent starts as not completed because iniz calls onCreate. The no-argument constructor does not
 * set the state.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.migration.IMigrationInfo;

public class OmMigrationInfo extends OmContextItem implements IMigrationInfo
{
    public final static String MONIKER = "MigrationInfo";

    /** State property name */
    public final static String P_STATE = "state";
    /**
     * From version property name
     */
    public final static String P_FROM = "from";
    /** To version property name */
    public final static String P_TO = "to";

    public final static String P_DATA = "data";

    public final static String getGlobalMoniker() { return MONIKER; }

    public OmMigrationInfo() { super(getGlobalMoniker()); }

    public OmMigrationInfo(OmStoreItem parent, String alias)
    {
        super(parent, getGlobalMoniker(), alias);
        iniz();
    }

    public String getMoniker() { return MONIKER; }

    public void setCompleted(boolean completed)
    {
        // OmMigrationInfoCatalog queries this property against 1 and 0 to separate completed items
        // from pending ones.
        setValue(P_STATE, new Boolean(completed));
    }

    public boolean isCompleted()
    {
        return getValueAsBoolean(P_STATE);
    }

    public void setModuleIdentifier(String id)
    {
        // The module identifier is the item name itself, so renaming the item changes the
        // identifier that the catalog looks up.
        setName(id);
    }

    public String getModuleIdentifier()
    {
        return getName();
    }

    public void setPreviousVersion(String version)
    {
        setValue(P_FROM, version);
    }

    public String getPreviousVersion()
    {
        return getValueAsString(P_FROM);
    }

    public void setNewVersion(String version)
    {
        setValue(P_TO, version);
    }

    public String getNewVersion()
    {
        return getValueAsString(P_TO);
    }

    public byte[] getData()
    {
        return getValueAsBytes(P_DATA);
    }

    public void setData(byte[] data)
    {
        setValue(P_DATA, data);
    }

    public void onCreate()
    {
        // Sets the flag explicitly, so a new record falls in the pending query until
        // setCompleted(true) is called.
        setValue(P_STATE, Boolean.FALSE);
    }

    /**
     * Initializes this instance.
     * 
     */
    private void iniz()
    {
        onCreate();
    }
}
