/*
 * Persists one public smart route entry as a store item. The item name is the entry's serial
 * number written in decimal, and the fields hold the entry ID, its rule bytes and an enabled flag
 * next to fixed wildcard fields. On load, makeEntry rebuilds a PublicRouteEntry from these fields
 * through the system store's smart route client. Before save, preSave rewrites the fields from the
 * held entry with the store flag set.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.routing.pub.IPublicRouteEntry;
import com.tibco.ax.fw.impl.routing.pub.PublicRouteEntry;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.BCRuntimeException;

public final class OmPublicSmartRouteEntryItem extends OmStoreItem
{       
    public static final String MONIKER = "PublicSmartRouteItem";
    
    /**
     * Field keys passed to setValue and getValue. SRTYPE, PROTO, FROM, TO, OPERATION and INITED
     * only ever receive the fixed values written by initFields.
     */
    protected static final String SRTYPE       = "srtype";
    protected static final String PROTO        = "proto";
    protected static final String FROM         = "fromtp";
    protected static final String TO           = "totp";
    protected static final String OPERATION    = "op";
    protected static final String INITED       = "init";
    protected static final String PROTSPEC     = "protspec";
    protected static final String CMNAME       = "cmname";
    protected static final String SMARTID      = "smartid";
    protected static final String RULE         = "pblrule";
    protected static final String INUSE        = "inUse";
    protected static final String SRENTRY       = "SRE";
    
    protected PublicRouteEntry  mRouteEntry;
    protected String            mTypeID;
    
    /**
     * Set only by makeEntry; items built directly from an entry leave it null.
     */
    private OmPublicSmartRouteClient mClient;

    public OmPublicSmartRouteEntryItem()
    {
        super(getGlobalMoniker());        
    }
    
    public OmPublicSmartRouteEntryItem(IPublicRouteEntry re, int serial)
    {
        super(getGlobalMoniker());
        // Names the item after serial and writes every field from the entry. forstore is false
        // here, unlike in preSave.
        updateItem(re, serial, false);
    }
    
    
    public static String getGlobalMoniker()
    {
        return MONIKER;
    }
    
    protected String getMoniker()
    {
        return MONIKER;
    }
    
    
    public void onLoad()
    {
        makeEntry();
        super.onLoad();
    }

    
    public void preSave(SOStore store)
    {
        // Refreshes the fields from the held entry with forstore true before the base class saves.
        // If no entry was set, the null is caught inside updateItem and comes back as a
        // RuntimeException.
        updateItem(mRouteEntry, true);
        super.preSave(store);
    }

    
    public PublicRouteEntry getRouteEntry()
    {
        return mRouteEntry;
    }

    public void setRouteEntry(PublicRouteEntry re)
    {
        mRouteEntry = re;
    }
    
    
    protected void makeEntry()
    {
        mClient  = (OmPublicSmartRouteClient) ((OmSSHelper)getItemStore().getRepository().getSystemStore()).getPublicSmartRouteClient(false);
        byte[] rule = (byte[])getValue(RULE);
        String id   = (String)getValue(SMARTID);
        PublicRouteEntry pre  = (PublicRouteEntry) mClient.createEntry(rule);
        String inuse = (String) getValue(INUSE);
        boolean enabled = false;
        // A missing or blank INUSE value, or "1", means enabled. Any other value, including the
        // "0" that updateItem writes, disables the entry.
        if (inuse == null || inuse.trim().equals("") || "1".equals(inuse.trim())) enabled = true; 
        pre.setEnabled(enabled);
        // The serial comes from the item name, so a name that is not a decimal integer makes
        // parseInt throw NumberFormatException.
        pre.setSerial(Integer.parseInt(getName()));
        pre.setID(id);
        setRouteEntry(pre);
    }
    
    
    public void updateItem(IPublicRouteEntry re)
    {
        // Keeps the current serial by parsing it back from the item name.
        updateItem(re, new Integer(getName()).intValue(), false);
    }

    
    public void updateItem(IPublicRouteEntry re, boolean forstore)
    {
        updateItem(re, new Integer(getName()).intValue(), forstore);
    }
    
    
    /**
     * Exceptions other than BCRuntimeException are rethrown wrapped in a RuntimeException. This includes the ClassCastException
     * thrown when re is not a PublicRouteEntry. Values set before the failure stay, and
     * mRouteEntry keeps its previous value.
     */
    private void updateItem(IPublicRouteEntry re, int serial, boolean forstore)
    {
        String name = String.valueOf(serial);
        setName(name);
        // Resets the fixed fields first, so they hold their wildcard values even if writing the
        // entry fields below fails.
        initFields();
        try
        {
            setValue(SMARTID, re.getID());
            byte[] rule = ((PublicRouteEntry) re).toStore(forstore);
            setValue(RULE, rule);
            setValue(INUSE, re.isEnabled() ? "1" : "0");
            mRouteEntry = (PublicRouteEntry) re;
        }
        catch (BCRuntimeException rte)
        {    
            throw rte;
        }
        catch (Exception e)
        {
            throw new RuntimeException(e);
        }
    }
    
    private void initFields()
    {
        setValue(SRTYPE,    SRENTRY);
        setValue(PROTO,     "*");
        setValue(FROM,      "*");
        setValue(TO,        "*");
        setValue(OPERATION, "*");
        setValue(INITED,    "*");
    }
}
