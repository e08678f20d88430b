/*
 * Gives a client view of an OmSmartRouteBase. Reads and route lookups go straight to the base,
 * while every change takes a lock shared by all clients and requires the base to be locked for
 * editing. A daemon thread started by getTable, getRoute, release or setUpdateTime replaces the
 * base every mPollTime seconds with the one held by the system store's smart route client, and it
 * skips rounds while the base is locked. edit locks and refreshes the base and stops polling, and
 * release unlocks it. exp and imp write the entries to a SmartRoutingInfo element or read them
 * back from one.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.ISmartRouteClient;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.cfg.routing.IProtocolSpecs;
import com.tibco.ax.fw.cfg.routing.IRequest;
import com.tibco.ax.fw.cfg.routing.IRouteEntry;
import com.tibco.ax.fw.cfg.routing.IRoutingSpecs;
import com.tibco.ax.fw.cfg.routing.ISmartTable;
import com.tibco.ax.fw.impl.routing.SmartTableImpl;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.B2BRuntimeException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.cfgix.VersionReport;

import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@SuppressWarnings("unchecked")
public final class OmSmartRouteClient implements ISmartRouteClient,BCConstants, Runnable
{
    private OmSmartRouteBase mBase;
    /**
     * This is the number of seconds between resyncs. A value of 0 or less makes the poll loop end,
     * which is how stopSync halts the thread.
     */
    private int mPollTime = 60;
    
    private Thread mUpdater;
    
    /**
     * Because the lock is static, changes made through different clients are serialized against
     * each other, not only calls on one client.
     */
    private static Object mAlterLock = new Object();

    private static BCTrace mTrace = TracerFactory.getTracer();
    
    public OmSmartRouteClient(OmSmartRouteBase base) 
    {
        if(null==base)
            throw new B2BRuntimeException("Smart Routing: Fatal Error in creating client: No router base exists.");
        
        this.mBase = base;
    }

    /** @inheritDoc */
    public IRouteEntry createEntry(  String proto, 
                                        String from, 
                                        String to, 
                                        String inited, 
                                        String op ) 
    {
        // Creating an entry needs edit mode, although createRequest below has no such check.
        check();
        return this.mBase.createEntry( proto, from, to, inited, op );
    }

    /** @inheritDoc */
    public IRequest createRequest( String proto,
                                     String from,
                                     String to,
                                     String inited,
                                     String op) 
    {
        return this.mBase.createRequest(proto, from, to, inited, op);
    }

    /** @inheritDoc */
    public int addEntry(IRouteEntry re) 
    {
        synchronized( mAlterLock )
        {
            // The check runs inside the lock and before the base is touched, so a read-only base
            // or an entry rejected by checkExists throws and nothing is added.
            check( re );
            return this.mBase.addEntry( re );
        }
    }


    public Map getAllEntries() 
    {
        return this.mBase.getAllEntries();
    }

    /** @inheritDoc */
    public IRouteEntry getEntry(int pos) 
    {
        return this.mBase.getEntry( pos );
    }

    /** @inheritDoc */
    @Override
	public void insertEntry( IRouteEntry re, int pos ) 
    {
        synchronized( mAlterLock )
        {
            check( re );
            this.mBase.insertEntry( re, pos );
        }
    }

    /** @inheritDoc */
    public IRouteEntry removeEntry( int pos ) 
    {
        synchronized( mAlterLock )
        {
            check();
            return this.mBase.removeEntry( pos );
        }
    }

    /** @inheritDoc */
    public void updateEntry(int pos, IRouteEntry re) 
    {
        synchronized( mAlterLock )
        {
            check( re );
            this.mBase.updateEntry( pos, re );
        }
    }

    /** @inheritDoc */
    public boolean removeAllEntries() 
    {
        synchronized( mAlterLock )
        {
            check();
            return this.mBase.removeAllEntries();
        }
    }

    /** @inheritDoc */
    public boolean moveUp(int pos) 
    {
        synchronized( mAlterLock )
        {
            check();
            return this.mBase.moveUp( pos );
        }
    }

    /** @inheritDoc */
    public boolean moveDown(int pos) 
    {
        synchronized( mAlterLock )
        {
            check();
            return this.mBase.moveDown( pos );
        }
    }

    /** @inheritDoc */
    public boolean swap(int pos1, int pos2) 
    {
        synchronized( mAlterLock )
        {
            check();
            return this.mBase.swap( pos1, pos2 );
        }
    }


    /** @inheritDoc */
    public ISmartTable getTable() 
    {
        // Reading the table starts the resync thread if none is running.
        startSync();
        return this.mBase.getTable();
    }


    /** @inheritDoc */
    public IDecision getRoute(IRequest request) 
    {
        startSync();
        return this.mBase.getRoute(request);
    }

    /** @inheritDoc */
    public void undo() 
    {
        this.mBase.undo();
    }
    

    protected void stopSync()
    {
        // Zeroing the poll time ends the loop at its next check, and the interrupt cuts a running
        // sleep short so its InterruptedException lands in run's catch.
        this.mPollTime = 0;
        try
        {
            if(null != this.mUpdater)
                this.mUpdater.interrupt();
        }
        catch(Exception e)
        {
            //ignore
        }
    }

    protected synchronized void startSync()
    {
        try
        {
            // A new thread is created only when none exists or the previous one has ended, so
            // repeated calls do not start a second poller while one is alive.
            if(this.mUpdater == null || !this.mUpdater.isAlive())
            {
                this.mUpdater = new Thread(this, "ST-" + String.valueOf(System.currentTimeMillis()));
                // The thread is a daemon, so a poller that is left running does not keep the JVM
                // alive.
                this.mUpdater.setDaemon(true);
                this.mUpdater.start();
            }
        }
        catch(Exception e)
        {
            mTrace.debug("Smart Routing: Problems during starting the synchronizer: " + e.getMessage());
        }
    }


    /** @inheritDoc */
    public synchronized void edit()
    {
        //lock the underlying base for editing
        this.mBase = (OmSmartRouteBase) this.mBase.getItemStore().lockForEdit(this.mBase);
        
        // updateBase swaps in the system store's current base, which may be a different object
        // from the one just locked, so it is rebuilt and locked again below.
        updateBase();
        
        // Rebuilding the table makes getRoute on this client use the refreshed entries.
        this.mBase.buildTable();
        
        // Locking again covers the refreshed base, because isEdited and check test this object.
        this.mBase = (OmSmartRouteBase) this.mBase.getItemStore().lockForEdit(this.mBase);
        
        // stopSync leaves mPollTime at 0, so a poller later started by release or getRoute exits
        // at once until setUpdateTime sets a positive interval.
        stopSync();
    }

    /** @inheritDoc */
    public void release()
    {
        try
        {
            // Unlock errors are ignored so that the poller is still restarted below.
            if(null != this.mBase)
                this.mBase.getItemStore().unlock(this.mBase);
        }
        catch(Exception e) 
        {
            //ignore
        }
        
        startSync();
    }

    /** @inheritDoc */
    public void dispose()
    {
        release();
        stopSync();
        
        // After dispose this client holds no base, so it cannot be used again.
        this.mBase = null;
        this.mUpdater = null;
        
        mTrace.debug("Smart Routing: Disposing of the router instance...");
    }


    /** @inheritDoc */
    public boolean isEdited()
    {
        // Edit mode is read from the base's lock state and is not kept in this client.
        return this.mBase.isLocked();
    }
    
    /** @inheritDoc */
    public void setUpdateTime(int sec)
    {
        // With 0, startSync starts a thread whose loop exits at once, because run only polls while
        // mPollTime is above 0.
        this.mPollTime = sec;
        startSync();
    }

    /** @inheritDoc */
    public Element exp(Element element, XDesc descr) throws B2BException
    {
        Element srElem = (Element)element.appendChild(Utils.getExportRoot(element, "SmartRoutingInfo"));
        
        try
        {
            // edit locks and refreshes the base so the export reads the current entries. The
            // finally disposes of the client even on failure, so it cannot be used after exp.
            this.edit();
            
            // Entries are written in getAllEntries order, which is the EntryMapComparator order of
            // their position keys.
            for( Iterator sreIt = this.getAllEntries().values().iterator();sreIt.hasNext() ;)
            {
                IRouteEntry entry = (IRouteEntry)sreIt.next();
                entry.exp(srElem, descr);
            }
        }
        finally
        {
            this.dispose();
        }
        
        return element;
    }

    /** @inheritDoc */
    public Element imp(XMLStreamReader reader, IDesc descr) throws B2BException
    {
        int added = 0;
        Element infoElem = null;
        
        try
        {
            // A poll time of 0 makes any started poller exit, so the base is not replaced while
            // entries are inserted.
            this.setUpdateTime(0);
            this.edit();
            
            // This is the next insert position. It only advances after a successful insert, so
            // skipped entries leave no gap.
            int order  = 1;
            
            infoElem = Utils.getImportRoot(reader,"SmartRoutingInfo");
            for(Element impElem = null;
                (impElem = Utils.getImportRoot(reader,"Entry",true)) != null;)
            {
                String proto     = impElem.getAttribute("protocol");
                String from      = impElem.getAttribute("from");
                String to        = impElem.getAttribute("to");
                String dir       = impElem.getAttribute("direction");
                String op        = impElem.getAttribute("operation");
                String cmname    = impElem.getAttribute("cmname");
                String smartid   = impElem.getAttribute("smartid");
                // Only an isEnabled value of exactly "false" disables the entry. A missing
                // attribute reads as an empty string and leaves the entry enabled.
                boolean disabled = "false".equals(impElem.getAttribute("isEnabled"));
                
                // createEntry requires edit mode, which the edit call above provides.
                IRouteEntry re = //checking for EZComm smart routes exported prior to 5.2 
                	maybeMigrateEZCommSmartRoutes(createEntry(proto, from, to, dir, op), descr);
                IRoutingSpecs rspec = re.createRoutingSpec();
                rspec.put("cmname", cmname);
                rspec.put("smartid", smartid);
                re.setRoutingSpecs(rspec);
                re.setEnabled(!disabled);
    
                try
                {
                    // An Entry without a Specials child makes item(0) return null, and the
                    // resulting exception is swallowed, so the entry is imported without protocol
                    // specs.
                    Element spec = (Element) impElem.getElementsByTagName("Specials").item(0);
                    NodeList nl = spec.getElementsByTagName("Special");
    
                    for(int i = 0; i < nl.getLength(); i++)
                    {
                        Element s = (Element) nl.item(i);
                        String field = s.getAttribute("_id");
                        String value = s.getAttribute("value");
                        
                        IProtocolSpecs pspec = re.getProtocolSpecs();
                        
                        if(null == pspec) 
                            pspec = re.createProtocolSpec();

                        pspec.put(field, value);
                    }
                }
                catch(Exception e) {/* ignore */}
                
                try
                {
                    // Imported entries take positions 1, 2, 3 in file order, and insertEntry
                    // shifts any entries already in the base behind them.
                    this.insertEntry(re, order);
                    ++order;
                    ++added;
                }
                catch(Exception e)
                {
                    // An entry whose insert throws is logged with its smartid and skipped, and
                    // order and added stay unchanged.
                    descr.getTrace().debug("-- Skipped private smart route for " + smartid + ": " + e.getMessage());
                    continue;
                }
            }      
        }
        catch(B2BException e) 
        {
            throw e;
        }
        finally 
        {
            // The count is logged even when the import stops early with an exception.
            if(added > 0)
                descr.getTrace().info("-- Added " + added + " private smart route(s).");
        }

        return infoElem;
    }
    
    
    /**
     * For EZComm smart routes exported with a version older than 5.2, an operation
     * of the form "Command/Organization ID" (two parts, the second not "**") is
     * rewritten to "Command/&#42;/Organization ID".
     * 
     * @param re the routing entry record
     * @param descr the import description
     * 
     * @return migrated routing entry if need to adjust, unchanged otherwise
     */
    private IRouteEntry maybeMigrateEZCommSmartRoutes(IRouteEntry re, IDesc descr)
    {
        VersionReport vr = descr.getVersions().get("EZComm");
         
        // The dotted parts of the versions are compared as numbers. The entry is returned unchanged
        // when there is no EZComm version report, when the export is "5.2" or later, or when the
        // entry is null.
        if ((vr == null) || 
            (compareVersions(vr.getExpVersion(), "5.2") >= 0) ||
            (re == null))
            return re;
         
        // Only entries of the EZComm protocol are migrated.
        if (!"EZComm".equals(re.getProt()))
            return re;
         
        String op = re.getOp();
        String[] parts = op.split("/");
         
        if ((parts.length != 2) || ("**".equals(parts[1])))
            return re;
         
        op = parts[0] + "/*/" + parts[1];
         
        re.setOp(op);
         
        return re;
    }

    private static int compareVersions(String a, String b)
    {
        // Parts are compared as numbers and missing parts count as 0. "5.1.9" against "5.2" gives
        // 1-2 = -1 at the second part, while "5.2.0" equals "5.2". The result is the first nonzero
        // difference, not just its sign.
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++)
        {
            int d = versionPart(x, i) - versionPart(y, i);
            if (d != 0)
                return d;
        }
        return 0;
    }

    private static int versionPart(String[] parts, int i)
    {
        if (i >= parts.length)
            return 0;
        // Only the leading digits count, so "2beta" gives 2 and a part with no leading digit gives
        // 0. A digit run past the int range makes parseInt throw.
        String digits = parts[i].replaceAll("^(\\d*).*$", "$1");
        return digits.length() == 0 ? 0 : Integer.parseInt(digits);
    }

	/** @inheritDoc */
    public int getUpdateTime()
    {
        return this.mPollTime;
    }


    /** @inheritDoc */
    public void run()
    {
        try
        {
            // The poll time is reread on each pass, so stopSync or setUpdateTime take effect at
            // the next wake-up.
            while(this.mPollTime > 0 )
            {
                // The multiplication is int arithmetic, so intervals above 2147483 seconds
                // overflow. A negative result makes sleep throw IllegalArgumentException, and the
                // catch then ends the monitor.
                Thread.sleep(this.mPollTime * 1000);
                
                // A locked base is left alone, and the loop sleeps again and retries.
                if(isEdited())
                {
                    mTrace.debug("Smart Routing: Resync skipped as routing table instance is being edited.");
                    continue;
                }
                
                updateBase();
    
                String n = Thread.currentThread().getName();
                mTrace.debug("Smart Routing: Resync with smart routing table done. [" + n + "] Next sync is expected in " + this.mPollTime +  " seconds.");
            }
        }
        catch(Exception e)
        {
            mTrace.debug("Smart Routing: Resync monitor is terminating: " + e.getMessage());
        }
        finally
        {
            mTrace.debug("Smart Routing: Resync monitor has stopped.");
        }
    }

    private synchronized void updateBase()
    {
        // Apart from the lockForEdit results in edit and the clearing in dispose, this is the only
        // place mBase is replaced. The new base is the one held by the system store's smart route
        // client.
        this.mBase = ((OmSmartRouteClient)this.mBase.getItemStore().getRepository().getSystemStore().getSmartRouteClient()).getBase();
    }

    
    protected void check()
    {
        // Every mutator and createEntry run this first, so changes are only allowed while the base
        // is locked for editing.
        if(!isEdited())
        {
            mTrace.debug("Smart Routing: Attempt to update read-only table.");
            throw new BCRuntimeException("Smart Routing: Table is in read only mode.");
        }
    }

    protected void check(IRouteEntry re)
    {
        check();
        // A null entry skips the existence check, so only the edit-mode test applies.
        if(null != re)
            checkExists(re);
    }

    protected OmSmartRouteBase getBase()
    {
        return mBase;
    }

    protected void checkExists(IRouteEntry re)
    {
        ((SmartTableImpl)mBase.getTable()).reExists(re);
    }

}
