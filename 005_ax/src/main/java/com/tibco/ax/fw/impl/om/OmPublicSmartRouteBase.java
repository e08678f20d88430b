package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPublicSmartRouteBase;
import com.tibco.ax.fw.cfg.routing.pub.IAttribute;
import com.tibco.ax.fw.cfg.routing.pub.IPublicDecision;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRequest;
import com.tibco.ax.fw.cfg.routing.pub.IPublicRouteEntry;
import com.tibco.ax.fw.impl.routing.EntryMapComparator;
import com.tibco.ax.fw.impl.routing.pub.PublicRequest;
import com.tibco.ax.fw.impl.routing.pub.PublicRouteEntry;
import com.tibco.ax.fw.impl.routing.pub.PublicSmartTableImpl;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Smart Routing Base contains associated smart routing entries
 */
public class OmPublicSmartRouteBase extends OmGenSmartRouteBase implements IPublicSmartRouteBase {

	public static final String MONIKER = "PublicSmartRouteBase";

	protected static final String R_ENT = "pent";

	/**
	 * 
	 * getter of moniker
	 * 
	 * @return String
	 */
	protected String getMoniker() {
		return MONIKER;
	}

	public OmPublicSmartRouteBase() {
		super(getGlobalMoniker());
	}

	public OmPublicSmartRouteBase(OmServerInfo si, String proxy) {
		super(si, getGlobalMoniker(), proxy);
	}

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	protected String relator() {
		return R_ENT;
	}

	public IPublicRouteEntry createEntry() {
        return null;
	}
	
    IPublicRouteEntry createEntry (OmPublicSmartRouteClient expr) 
	{
		return new PublicRouteEntry (expr);
    }

    IPublicRouteEntry createEntry (OmPublicSmartRouteClient expr, byte[] seri) 
	{
		return new PublicRouteEntry (expr, seri);
    }
    
    

    public IPublicRequest createRequest(IAttribute[] attrs)
    {
    	return new PublicRequest(attrs);
    }
    
    public IPublicRequest createRequest(IAttribute[] attrs, BCTrace trace)
    {
    	return new PublicRequest(attrs, trace);
    }
    
    
    public int addEntry(IPublicRouteEntry re)
	{
    	// Appends are serialised so two callers cannot both take the same size+1 position.
    	synchronized (mLock)
    	{
    		return addEntry(re, 0);	
		}
	}

    /*
     * If not inserted, new entry serial number is equal to the number of
     * entries + 1 
     */
    private int addEntry(IPublicRouteEntry re, int inserted) 
	{
		boolean isadded = (inserted == 0);
		// Item names are the serials "1".."n" with no gaps; appending takes n+1, and an insert
		// reuses the slot insertEntry just freed.
		int pos = isadded ? rel(R_ENT).getItems().size() + 1 : inserted;
		try 
		{
			OmPublicSmartRouteEntryItem item = new OmPublicSmartRouteEntryItem(re, pos);
			item = (OmPublicSmartRouteEntryItem)addi(R_ENT, item);

            // set serial number
			item.rename(String.valueOf(pos));

            // we set serial number first, otherwise it cannot be 
            // saved in database successfully because of unique index 
            // constraint
            ((PublicRouteEntry)re).setSerial(pos);
            
            // set back the item into re in order to automatically save re
			item.setRouteEntry((PublicRouteEntry)re);
			
		} 
		catch (Exception e) 
		{
			throw new B2BRuntimeException("Error in adding route entry: "+e.getMessage());
		}
		return pos;
	}

	public Map getAllEntries() 
	{
		// Re-keyed into a TreeMap so callers get the comparator's ordering rather than the
		// relation's; the result is read-only.
		Map map = new TreeMap(new EntryMapComparator());
		Map items = rel(R_ENT).getItems();
		Iterator it = items.keySet().iterator();
		while (it.hasNext()) 
		{
			String key = (String) it.next();
			map.put(key,
					((OmPublicSmartRouteEntryItem) items.get(key)).getRouteEntry());
		}
		return Collections.unmodifiableMap(map);
	}

	// these items were set -dead- - they have been replaced
	// in their registry by a (dead) item with the same key
	public void undo() 
	{
		// Entry items are revived after the base undo, and the relation is then reset so undo or
		// release can run again.
		super.undo();
		Iterator it = rel(R_ENT).getItems().values().iterator();
		while(it.hasNext()) 
		{
			OmPublicSmartRouteEntryItem o = (OmPublicSmartRouteEntryItem) it.next();
			if (o!=null) { o.dropDead(); }
		}

		// reset flag to allow multiple undo/release 
		rel(R_ENT).resetItems(true);
	}
	
	public IPublicRouteEntry getEntry(int pos) 
	{
		verify(pos);
		OmPublicSmartRouteEntryItem item = (OmPublicSmartRouteEntryItem) rel(R_ENT).getItems().get(String.valueOf(pos));
		return item.getRouteEntry();
	}

	public void insertEntry(IPublicRouteEntry re, int insert) 
	{
		int size = rel(R_ENT).getItems().size();
		// Valid positions run from 1 to size+1, where size+1 appends at the end.
		if (insert<=size+1 && insert>=1) 
		{
			// Shift from the highest serial down so each rename to i+1 lands on a name already
			// freed. Example: with 3 entries and insert 2, entry 3 becomes 4, then 2 becomes 3,
			// and the new entry takes 2.
			for (int i = size; i >= insert; i--) 
			{
					OmPublicSmartRouteEntryItem item = (OmPublicSmartRouteEntryItem) rel(R_ENT)
							.getItems().get(String.valueOf(i));
					item.rename(String.valueOf(i + 1));
					item.getRouteEntry().setSerial(i+1);
				
			}
			addEntry(re, insert);
		}
		else
		{
			throw new B2BRuntimeException("Smart routing entry insert position is invalid: " + insert);
		}
	}

	public IPublicRouteEntry removeEntry(int pos) 
	{
		verify(pos);

		OmPublicSmartRouteEntryItem itemdel;
		PublicRouteEntry re = null;

		itemdel = (OmPublicSmartRouteEntryItem) rel(R_ENT).getItems().get(String.valueOf(pos));
		if (itemdel != null) 
		{
			deli(R_ENT, itemdel.getName());
			re = itemdel.getRouteEntry();
		}
		// shift the following entries down by one
		for (int i = pos + 1; i <= rel(R_ENT).getItems().size() + 1; i++) 
		{
			OmPublicSmartRouteEntryItem itemmv = (OmPublicSmartRouteEntryItem) rel(R_ENT).getItems().get(String.valueOf(i));
			itemmv.getRouteEntry().setSerial(i-1);
			itemmv.rename(String.valueOf(i - 1));
		}
		return re;
	}

	public void updateEntry(int pos, IPublicRouteEntry re) 
	{
		OmPublicSmartRouteEntryItem item = (OmPublicSmartRouteEntryItem) rel(R_ENT).getItems().get(String.valueOf(pos));
		item.updateItem(re);
	}

	public boolean removeAllEntries() 
	{
		delItems(R_ENT);
		return true;
	}

	public boolean moveUp(int pos) 
	{
		verify(pos);
		// Moving the first entry up or the last entry down is a no-op and still reports success.
		if (pos == 1)
			return true;
		else
			return swap(pos - 1, pos);
	}

	public boolean moveDown(int pos)
	{
		verify(pos);
		if (pos == rel(R_ENT).getItems().size()) 
		{
			return true;
		} 
		else
			return swap(pos, pos + 1);
	}

	// item1 is renamed to a temporary name first so both names never clash
	public boolean swap(int pos1, int pos2)
	{
		verify(pos1, pos2);
		Map m = rel(R_ENT).getItems();

		OmPublicSmartRouteEntryItem item1 = (OmPublicSmartRouteEntryItem)m.get(String.valueOf(pos1));

		OmPublicSmartRouteEntryItem item2 = (OmPublicSmartRouteEntryItem)m.get(String.valueOf(pos2));

		item1.getRouteEntry().setSerial(pos2);

		item2.getRouteEntry().setSerial(pos1);

		// Example for pos1 2 and pos2 3: item1 becomes "temp3", item2 takes "2", then item1 takes
		// "3".
		String tname = String.valueOf(pos2);
		item1.rename("temp" + tname);
		item2.rename(String.valueOf(pos1));
		item1.rename(tname);

		return true;

	}

	public Map getUsedIDs() 
	{
		Map res =  new TreeMap();
		Map m = getAllEntries();

		// This key is always present with a null value, even when there are no entries.
		res.put("NO MATCHING RULES", null);
		Iterator it = m.keySet().iterator();

		while (it.hasNext()) 
		{
			String key = (String) it.next();
			PublicRouteEntry re = (PublicRouteEntry) m.get(key);
			Map entriesWithID=null;
			// Entries are grouped by route entry ID, each group mapping serial to entry.
			if ((entriesWithID = (Map) res.get(re.getID())) == null) 
			{
				res.put(re.getID(), (entriesWithID = new HashMap()));
			}
			entriesWithID.put(key, re);
		}
		
		return Collections.unmodifiableMap(res);

	}


    /**
     * Finds matched route entry while publishing a message with request entry
     * @return The first route entry matching is returned, else null is returned
     */
    public IPublicDecision getRoute(IPublicRequest request)
    {
    	// A null request matches nothing and yields no decision.
    	if(request==null)
    		return null;
    	
    	// we only check request. routeEntry is reference only.
    	return mTable.getRoute(request);
    }

    
	
	
	/**
	 * Building Public Routing Table
	 * 
	 * @return the rebuilt public routing table
	 */
	protected PublicSmartTableImpl buildTable()
	{
		if(mTable==null)
			mTable = new PublicSmartTableImpl();
		
		// process empty case
		if(rel(R_ENT).getItems().size() == 0)
		{
			mTable.reset();
			return mTable;
		}
		
		try
		{
			// The table is cleared and refilled from every entry on each build.
			mTable.reset();
			
			Iterator it = rel(R_ENT).getItems().keySet().iterator();
			String srl = null;
			
			// add entries one after one
			while(it.hasNext())
			{
				srl = (String)it.next();
				OmPublicSmartRouteEntryItem item = (OmPublicSmartRouteEntryItem)rel(R_ENT).getItems().get(srl);
				mTable.addEntry(item.getRouteEntry());
			}
	
			mLog.debug("Smart Routing: Public routing table is rebuilt successfully.");
		}
		catch(Exception e)
		{
			String msg = e.getMessage();
			// A failure is only logged; the table returned may hold just the entries added before
			// it.
			mLog.debug("Smart Routing: Building public routing table failed: " + (msg==null?"unknown error.":msg));
		}
		return mTable;
	}
	
	
	private BCTrace mLog = TracerFactory.getTracer();
	
	private Object mLock = new Object();
	
	private PublicSmartTableImpl mTable;
}
