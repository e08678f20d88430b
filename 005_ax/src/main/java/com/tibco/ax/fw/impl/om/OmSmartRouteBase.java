/*
 * Keeps an ordered list of smart routing entries as items of the ent relation, each item named by
 * its 1-based position, and builds a SmartTableImpl from them to answer route requests. Add,
 * insert, remove and swap keep each item name and its RouteEntry serial equal to the position,
 * renaming items so the names stay 1..n with no gaps. The routing table is built lazily by
 * getTable or getRoute and refilled by buildTable, and mLock guards table builds, resets and
 * getRoute lookups.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.ISmartRouteBase;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.ISmartTable;
import com.tibco.ax.fw.impl.routing.EntryMapComparator;
import com.tibco.ax.fw.impl.routing.RouteEntry;
import com.tibco.ax.fw.impl.routing.SmartTableImpl;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

@SuppressWarnings("unchecked")
public final class OmSmartRouteBase extends OmGenSmartRouteBase implements ISmartRouteBase
{
	public static final String MONIKER = "SmartRouteBase";

    protected static final String R_ENT  = "ent";
    
    private SmartTableImpl mTable;
    private BCTrace mLog = TracerFactory.getTracer();
    /**
     * Serializes buildTable, dropTable and getRoute so a lookup does not run on a table that is
     * being reset and refilled.
     */
    private Object mLock = new Object();

    public OmSmartRouteBase() 
    {
        super(getGlobalMoniker());
    }
    
    
    public OmSmartRouteBase(OmServerInfo p, String alias) 
    {
        super(p, getGlobalMoniker(),alias);
    }

	protected String getMoniker()
	{
		return MONIKER;
	}
	public static String getGlobalMoniker()
	{
		return OmSmartRouteBase.MONIKER;
	}
	protected String relator() 
    {
        return R_ENT;
    }
    

    public IRouteEntry createEntry(String proto, String from, String to, String inited, String op) 
    {
        return new RouteEntry(proto, from, to, inited, op);
    }

    public IRequest createRequest(String proto, String from, String to, String inited, String op) 
    {
        return getTable().createRequest(proto, from, to, inited, op);
    }

    public int addEntry(IRouteEntry re) 
    {
        return addEntry(re,0);
    }
    
    private int addEntry(IRouteEntry re,int insert) 
    {
        // An insert of 0 means append, so with 3 items the new entry gets position 4. Any other
        // value is the slot insertEntry has already emptied by shifting.
        boolean isadded = (0==insert);
        
        int pos = isadded ? this.rel(R_ENT).getItems().size() + 1 : insert;
        
        try 
        {
            OmSmartRouteEntryItem item = new OmSmartRouteEntryItem();
            // The item is named by its position so it is stored under the key that getEntry and
            // the shifting loops look up.
            item.rename(""+pos);
            
            item = (OmSmartRouteEntryItem)addi(R_ENT, item);
            item.updateItem(re,pos);
            
            ((RouteEntry)re).setSerial(pos);
            item.setRouteEntry((RouteEntry)re);
            return pos;
        } 
        catch (Exception e) 
        {
            // Any failure, including a ClassCastException when re is not a RouteEntry, is rethrown
            // unchecked with only the cause's message.
            throw new B2BRuntimeException("Error in adding route entry: " + e.getMessage());
        }
    }

    public IRouteEntry getEntry(int pos) 
    {
        verify(pos);
        OmSmartRouteEntryItem item = (OmSmartRouteEntryItem)this.rel(R_ENT).getItems().get(""+pos);
        
        return item.getRouteEntry();
    }

    public Map getAllEntries() 
    {
        //TreeMap with the collation order for routing entries
        Map map = new TreeMap(new EntryMapComparator());
        Map items = this.rel(R_ENT).getItems();
        Iterator it = items.keySet().iterator();
        while(it.hasNext()){
        	String key = (String)it.next();
        	map.put(key, ((OmSmartRouteEntryItem)items.get(key)).getRouteEntry());
        }
        
        // Keys are the position strings, ordered by EntryMapComparator instead of String order,
        // and callers get a read-only view of a fresh map.
        return  Collections.unmodifiableMap(map);
    }

    public void undo() 
    {
        super.undo();
        // After the inherited undo, each non-null item is dropped with dropDead before the
        // relation's items are reset.
        Iterator it = this.rel(R_ENT).getItems().values().iterator();
        while (it.hasNext()) 
        {
            OmSmartRouteEntryItem o = (OmSmartRouteEntryItem)it.next();
            if(null!=o)
                o.dropDead();
        }
        this.rel(R_ENT).resetItems(true);
    }

    public void insertEntry(IRouteEntry re, int pos) 
    {
        int size = this.rel(R_ENT).getItems().size();
        
        // Valid positions run from 1 to size+1, and size+1 appends.
        if(pos > size + 1 || pos < 1)
            throw new B2BRuntimeException("Smart routing entry insert position is invalid: " + pos);
        
        // Shifting runs from the end down so each rename targets a name already vacated. With 3
        // entries and pos 2, item 3 becomes 4 and then item 2 becomes 3, leaving slot 2 free for
        // addEntry.
        for (int i = size; i >= pos; i--)
        {
            OmSmartRouteEntryItem item = (OmSmartRouteEntryItem)this.rel(R_ENT).getItems().get(""+i);
            item.getRouteEntry().setSerial(i+1);
            item.rename(""+(i+1));
        }        
        
        addEntry(re,pos);
    }

    public IRouteEntry removeEntry(int pos) 
    {
        verify(pos);

        RouteEntry re = null;
        OmSmartRouteEntryItem itemdel = (OmSmartRouteEntryItem)this.rel(R_ENT).getItems().get(""+pos);
        if(null!= itemdel)
        {
            // Deleting first lets the loop below rename the later items into the freed names.
            this.deli(R_ENT, itemdel.getName());
            re = itemdel.getRouteEntry();
        }
        
        OmSmartRouteEntryItem itemmv;
        // The size is read after the deletion, so size+1 is the old last position. Removing 2 of 4
        // renames 3 to 2 and then 4 to 3, in ascending order so each name is free when it is
        // reused.
        for(int i = pos+1; i <= this.rel(R_ENT).getItems().size()+1;i++) {
            
            itemmv = (OmSmartRouteEntryItem)(this.rel(R_ENT).getItems().get(""+i));
            itemmv.getRouteEntry().setSerial(i-1);
            //a new _id name and order surrogate key!
            itemmv.rename(""+(i-1));
        }

        return re;
    }

    public void updateEntry(int pos, IRouteEntry re) 
    {
        //the "match expression input" editing is limited. just replace the entry in this pos
        OmSmartRouteEntryItem item  = (OmSmartRouteEntryItem)this.rel(R_ENT).getItems().get(""+pos);
        // Unlike addEntry, no position is passed, so the item keeps its name and serial and only
        // its content is replaced.
        item.updateItem(re);
    }

    public boolean removeAllEntries() 
    {
        this.delItems(R_ENT);
        return true;
    }

    public boolean moveUp(int pos) 
    {
        verify(pos);
 
        // The first entry cannot move up, so it reports success without changing anything.
        if (1==pos) 
            return true;
        
        return swap( pos -1, pos );
    }

    public boolean moveDown(int pos) 
    {
        verify(pos);
 
        // The last entry cannot move down, so it reports success without changing anything.
        if (pos == this.rel(R_ENT).getItems().size()) 
            return true;
        

        return swap( pos, pos + 1 );
    }

    public boolean swap(int pos1, int pos2) 
    {
        verify(pos1, pos2);
        
        Map m = this.rel(R_ENT).getItems();
        OmSmartRouteEntryItem item1 = (OmSmartRouteEntryItem)m.get(""+pos1);
        OmSmartRouteEntryItem item2 = (OmSmartRouteEntryItem)m.get(""+pos2);
        item1.getRouteEntry().setSerial(pos2);
        item2.getRouteEntry().setSerial(pos1);
        
        // item2 still holds the name pos2, so item1 passes through a temporary name. swap(2,3)
        // renames item1 from 2 to temp3, item2 from 3 to 2, and then item1 from temp3 to 3.
        String tname = "" + pos2;
        item1.rename("temp" + tname);
        item2.rename(""+pos1);
        item1.rename( tname );
        
        return true;
    }

    public void onLoad() 
    {
        super.onLoad();
    }


    public ISmartTable getTable()
    {
        if(this.mTable != null)
            return this.mTable;
        
        // The first call builds the table from the current entries; later calls return the same
        // instance.
        buildTable();

        return this.mTable;
    }
    

    public IDecision getRoute(IRequest request) 
    {
        // The null test is repeated inside buildTable under mLock, so concurrent first calls still
        // create only one table.
        if(this.mTable == null)
            buildTable();
        
        IDecision dcsn = null;
        synchronized(mLock)
        {
            dcsn = mTable.getRoute(request);
        }
        
        return dcsn;
    }
    
    protected void dropTable()
    {
        synchronized(mLock)
        {
            // reset keeps the same table instance, and buildTable refills it later.
            if(null != mTable)
                mTable.reset();
        }
    }

    protected void buildTable()
    {
        synchronized(mLock)
        {
            if(mTable==null) 
                mTable = new SmartTableImpl();
            
            // With no entries, the table is created if needed and emptied.
            if(this.rel(R_ENT).getItems().size() == 0) 
            {
                mTable.reset();
                return;
            }
            
            try
            {
                // The reset comes before the refill so entries from an earlier build are not kept
                // alongside the current ones.
                mTable.reset();
            
                Iterator it = this.rel(R_ENT).getItems().keySet().iterator();
                OmSmartRouteEntryItem item;
                String srl;
                
                while(it.hasNext())
                {
                    srl = (String)it.next();
                    item = (OmSmartRouteEntryItem)this.rel(R_ENT).getItems().get(srl);
                    // Each entry is registered with its position, parsed from the item name. A
                    // non-numeric name throws NumberFormatException, which ends the build in the
                    // catch below.
                    this.mTable.addRouteEntry(item.getRouteEntry(), new Integer(srl));
                }
                
                mLog.debug("Smart Routing: Routing table is rebuilt successfully.");
            }
            catch(Exception e)
            {
                String msg = e.getMessage();
                // A failed build is only logged at debug level, and the table keeps whatever
                // entries were added before the failure.
                mLog.debug("Smart Routing: Building routing table failed: " + ((msg == null) ? "unknown error." : msg));
            }
        }//end synch
    }
}//end of class
