/*
 * Keeps a session's in-memory view of repository objects and writes that session's locked edits
 * back to the database. Single-object lookups check the work-in-progress bin (m_wb) first and then
 * one of two cache maps, chosen by type: system objects or ordinary items; all lookups are
 * filtered by the read-permission check. Edits start with checkout or lockForEdit, which lock the
 * item through the repository lock manager and register it with the bin and both caches; delete
 * marks the item, and applyChanges removes trash and saves work in progress on one write
 * connection. After a commit, server-info side effects run (pool tests, default host) and peers
 * are alerted, while onPeerChanges records touched oids so the next cache access resynchronizes.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCConstraintException;
import com.tibco.ax.fw.cfg.common.BCDbMapConstant;
import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.common.BCIllegalMethodException;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCObjectWithoutLockException;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.uac.BCUACAction;
import com.tibco.ax.fw.cfg.uac.BCUACException;
import com.tibco.ax.fw.db.UACPermissionUtil;
import com.tibco.ax.fw.impl.db.cache.DbCacheMap;
import com.tibco.ax.fw.impl.db.cache.DbItemsMap;
import com.tibco.ax.fw.impl.db.cache.DbSysObjsMap;
import com.tibco.ax.fw.impl.om.OmBOHelper;
import com.tibco.ax.fw.impl.om.OmBizAgreementCatalog;
import com.tibco.ax.fw.impl.om.OmBizLocationCatalog;
import com.tibco.ax.fw.impl.om.OmCSHelper;
import com.tibco.ax.fw.impl.om.OmCertificate;
import com.tibco.ax.fw.impl.om.OmCertificateCredential;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmContextItem;
import com.tibco.ax.fw.impl.om.OmCredential;
import com.tibco.ax.fw.impl.om.OmCustomHelper;
import com.tibco.ax.fw.impl.om.OmDomainIdCatalog;
import com.tibco.ax.fw.impl.om.OmDomainTypeCatalog;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmInstallationInfo;
import com.tibco.ax.fw.impl.om.OmInterCommInfo;
import com.tibco.ax.fw.impl.om.OmItemConstraintCatalog;
import com.tibco.ax.fw.impl.om.OmKSHelper;
import com.tibco.ax.fw.impl.om.OmMigrationInfoCatalog;
import com.tibco.ax.fw.impl.om.OmOSHelper;
import com.tibco.ax.fw.impl.om.OmPSHelper;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmPartnerCCodeCatalog;
import com.tibco.ax.fw.impl.om.OmPluginInfo;
import com.tibco.ax.fw.impl.om.OmPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmProductRegistry;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolGrammar;
import com.tibco.ax.fw.impl.om.OmQueryCatalog;
import com.tibco.ax.fw.impl.om.OmRoleCatalog;
import com.tibco.ax.fw.impl.om.OmSSHelper;
import com.tibco.ax.fw.impl.om.OmSecurityInfoCatalog;
import com.tibco.ax.fw.impl.om.OmSeqno;
import com.tibco.ax.fw.impl.om.OmServerInfo;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmSupplyCCodeCatalog;
import com.tibco.ax.fw.impl.om.OmUACHelper;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MTypeFactory;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.store.ISyncNewCallback;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.TracerFactory;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.ObjectUtils;

/**
 * The db repository's standard store
 * 
 */

public class DbStore extends DbPersistBase
{
    /**
     * Cache map for types that isSysObjs reports as system objects; getCM routes those types here
     * and every other type to m_items.
     */
    protected DbCacheMap m_sysObjs;
    protected DbCacheMap m_items;
    /**
     * This session's locked items, split into wips (edited) and trash (marked for delete); apply
     * reads both maps.
     */
    protected DbWIPBin m_wb;

    /**
     * The caches, the bin and the helper properties are built in iniz right after the base
     * constructor, so they exist before any lookup.
     */
    public DbStore (DbRepository r)
    {
        super (r);
        iniz (r);
    }

    /**
     * Cache key made of the type name followed by the query's string form, so the same query on
     * two types gives different ids.
     */
    public String CID (MUserDefined ud,QSelect c)
    {
        return new StringBuffer(ud.getName()).append(c.toString()).toString();
    }

    /**
     * Same key shape as CID, built for a query that matches only the item's oid, so an item's
     * entry can be addressed by identity.
     */
    public String CIDOID (OmStoreItem item)
    {
        MUserDefined ud = item.getType();
        MProperty p = ud.getPropertyByName("oid");
        QSelect c = createQuery();
        c.and().add(p, item.getOid());
        return new StringBuffer(ud.getName()).append(c.toString()).toString();
    }

    /**
     * A null item returns false without a scan. Otherwise the dependency scan runs, and a
     * constraint failure surfaces as an exception from it (apply catches BCConstraintException
     * from the same call); if the scan returns, the result is false.
     */
    public boolean isItemConstrained (MDynaObj obj)
    {
        OmStoreItem i = (OmStoreItem)obj;

        if (i == null) return false;

        DbConstraints cons = new DbConstraints(this);

        //
        //Check dependencies
        //
        cons.scanForDependents (i);

        return false;
    }

    /**
     * True when the lock manager says this repository's cookie holds the lock on the object.
     */
    public boolean isItemCheckedOut (MDynaObj obj)
    {
        return repo.getLockMgr().isLocked (
            repo.getCookie(),
            obj
        );
    }

    public boolean isLocked (IContextItem ci)
    {
        return isItemCheckedOut ((MDynaObj)ci);
    }

    /**
     * Takes the type from the oid's prefix via MUtil.splitOidGetType, then queries on the oid
     * property. The lookup goes through findObjectBy, so the read check applies.
     */
    public MDynaObj findObjectByOid (String oid)
    {
        MDynaObj ret = null;
        MUserDefined ud = (MUserDefined)MModel.dft().getTypeByName (MUtil.splitOidGetType(oid));
        MProperty prop = ud.getPropertyByName ("oid");
        QSelect qry = createQuery();
        QSelector sel = qry.and();
        sel.add (prop,oid);
        ret = (MDynaObj)findObjectBy (ud,qry);
        return ret;
    }

    /**
     * Looks in this session's bin first, then in the cache. A hit the user may not read raises
     * BCUACException instead of returning null, so callers can tell denial from absence.
     */
    public MDynaObj findObjectBy (MUserDefined ud,QSelect c)
    {
        MDynaObj obj = scanMemForOne (ud,c);
        if (obj != null) {
            if (!UACPermissionUtil.uacCanRead (getRepository(),obj,ud)) {
                throw new BCUACException (obj,BCUACAction.READ);
            }
        }
        return obj;
    }

    /**
     * Cache matches are filtered in place: entries that fail the read check are removed through
     * the iterator, so the returned map holds only readable objects. Bin copies are not consulted
     * here, unlike findObjectBy.
     */
    public Map findObjectsBy (MUserDefined ud,QSelect c)
    {
        Map map = scanMemForMany (ud,c);
        Iterator it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry)it.next();
            entry.getKey();
            MDynaObj obj = (MDynaObj)entry.getValue();
            if (!UACPermissionUtil.uacCanRead (getRepository(),obj,ud)) {
                it.remove();
            }
        }
        return map;
    }

    /**
     * Same read filtering as findObjectsBy, but over getManyWithAll on the type's cache map
     * instead of getMany.
     */
    public Map findAllObjectsBy (MUserDefined ud, QSelect c) {

	Map map = getCM(ud).getManyWithAll(ud, c);
	Iterator it = map.entrySet().iterator();
	while (it.hasNext()) {
	    Map.Entry entry = (Map.Entry)it.next();
	    entry.getKey();
	    MDynaObj obj = (MDynaObj)entry.getValue();
	    if (!UACPermissionUtil.uacCanRead (getRepository(),obj,ud)) {
		it.remove();
	    }
	}
	return map;
    }

    /**
     * Passes a fresh query with no conditions added.
     */
    public Map findObjects (MUserDefined ud)
    {
        return findObjectsBy (ud,createQuery());
    }

    /**
     * Takes a write connection, clears save indicators left from any earlier run, and applies. The
     * finally hands cancel whatever apply returns, which is null after a commit. postApply sits
     * after the finally, so it runs only when apply did not throw.
     */
    public void applyChanges ()
    {
        DBConnectionEntry ce = impl().writeDB ();
        try {
            resetSaveIndicators();
            ce = apply(ce);
        } finally {
            impl().cancel(ce);
        }
        postApply();
    }

    public void remove (MDynaObj obj)
    {
        super.remove (obj);
        m_items.onUnLock ((OmStoreItem)obj);
    }

    /**
     * Only live objects that are modified notify the items cache of unlock; objects marked for
     * delete and unmodified objects skip that step.
     */
    public void save (MDynaObj obj)
    {
        super.save (obj);
        if (obj != null && !obj.markedDelete() & obj.isModified()) {
            m_items.onUnLock ((OmStoreItem)obj);
        }
    }

    /**
     * Core of applyChanges, with permission checks off for the whole run and back on in finally.
     * Trash goes first: each locked, marked item is dependency-scanned and removed. Then the wips:
     * placeholders with no real name are discarded and the rest are saved, while server-info and
     * host changes are noted. Items whose lock another user took are gathered into one error, and
     * nothing is committed. A commit happens only if at least one item was written; the method
     * returns null after a commit, else the entry passed in.
     */
    private DBConnectionEntry apply (DBConnectionEntry dbce)
    {
        IUserAuthContext uac = getRepository().getUAC();
        if (uac != null) {
            uac.switchOffUACCheck();
        }

        DbConstraints cons = new DbConstraints (this);
        List junk = new ArrayList();

        boolean success = false;
        int cnt = 0;
        StringBuffer fw = new StringBuffer (1024);
        StringBuffer err = new StringBuffer (1024);
        OmStoreItem obj;
        Object thief;
        OmParticipant p;
        OmServerInfo si = (OmServerInfo)getRepository().getSystemStore().getServerInfo();
        IParticipant dh = si == null ? null : si.getDefaultHost();
        // Falls back to an empty string when there is no server info or no default host.
        String _oid = dh == null ? "" : dh.getOidAsString();
   	// Set when a certificate other than a certificate credential is deleted or saved, or a
   	// private-key credential is saved; it is passed to broadcastAlert after the commit.
   	boolean keystoreTouched = false;

        try {
            // The write connection is bound so that the remove and save calls below run on it up
            // to the single commit.
            bind (dbce);
            Map items = m_wb.trash();
            // Keys are copied into a list, so the loop walks a fixed snapshot even if the map
            // changes during remove.
            List witems = new ArrayList (items.keySet());
            for (int i=0; i<witems.size(); i++) {
                obj = (OmStoreItem)items.get(witems.get(i));
                if (obj == null) continue;
                // A non-null thief means another user forced the lock away; such an item is only
                // reported, not removed.
                thief = obj.getThief();
                if (thief != null) {
                    err.append (
                        "Item: ").append (obj.getDisplayName()).
                        append (" has been unlocked by another user: ").append (thief).append ("\n"
                    );
                } else if (obj.isLocked() && obj.markedDelete()) {
                    try {
                        // On a dependency failure the item is unlocked before the exception
                        // propagates, so it does not stay checked out.
                        cons.scanForDependents (obj);
                    } catch (BCConstraintException e) {
                        unlock ((IContextItem)obj);
                        throw e;
                    }
                    remove (obj);
		    // Certificate credentials do not set keystoreTouched here; other certificates do.
		    if (obj instanceof OmCertificate &&
		        !(obj instanceof OmCertificateCredential)) {
		        keystoreTouched = true;
		    }
                    cnt ++;
                }
            }

            items = m_wb.wips();
            witems = new ArrayList (items.keySet());
            for (int i=0; i<witems.size(); i++) {
                obj = (OmStoreItem)items.get(witems.get(i));
                if (obj == null) continue;

                String nm = obj.getName ();
                // Names equal to Unnamed or None in any case, or a null name, mark an abandoned
                // placeholder: its oid is queued so that finally drops it from the bin, and it is
                // unlocked and never saved. equalsIgnoreCase(null) returns false, so a null name
                // reaches the third test.
                if ("Unnamed".equalsIgnoreCase(nm) || "None".equalsIgnoreCase(nm) || nm == null) {
                    junk.add (obj.getOidAsString());
                    unlock ((IContextItem)obj);
                    continue;
                }

                thief = obj.getThief();
                if (thief != null) {
                    err.append (
                        "Item: ").append (obj.getDisplayName()).
                        append (" has been unlocked by another user: ").append (thief).append ("\n"
                    );
                }else if (obj.isLocked() && !obj.markedDelete()) {
                    //--------------------------------------------
                    //Any changes to SERVERINFO ????
                    //--------------------------------------------
                    if (obj instanceof OmServerInfo) {
                        // Server-info edits trigger the peer resync after commit and the
                        // connection-pool tests in postApply.
                        m_ssChanged = true;
                    }
                    if (obj instanceof OmParticipant) {
                        p = (OmParticipant)obj;
                        // For host participants, touching the current default host records it so
                        // postApply sets it on server info again. A new host is kept so preCommit
                        // can make it the default when there is none.
                        if (BCEnumeration.sameAs (BCParticipantCategory.HOST,p.getFlavor())) {
                            if (ObjectUtils.equals (p.getOid(),_oid)) {
                                m_defHostTouched = p;
                            }
                            if (p.isNew()) {
                                m_newHost = p;
                            }
                        }
                    }
                    save (obj);
		    if (obj instanceof OmCertificate &&
		        !(obj instanceof OmCertificateCredential)) {
		        keystoreTouched = true;
		    }
		    // Private-key credentials are the only credential type that sets keystoreTouched in
		    // this loop.
		    if (obj instanceof OmCredential &&
		        obj instanceof OmPrivateKeyCredential) {
		        keystoreTouched = true;
		    }
                    cnt ++;
                }
            }

            // Any lost lock aborts the whole apply before commit; the message lists every such
            // item, one per line.
            if (err.length() > 0) {
                throw new BCObjectWithoutLockException (err.toString());
            }

            // cnt counts removed plus saved items. With zero, nothing is committed or broadcast,
            // and the bin's postApply is not called.
            if (cnt > 0) {
                preCommit();
                impl().commit (ce());
                // The null dbce tells applyChanges that the connection was committed. success
                // keeps finally from resetting the save indicators that postApply still needs.
                dbce = null;

                success = true;
                TracerFactory.dft().debug ("Store apply-save() ok, ["+cnt+"] items saved/modified");
                if (m_ssChanged) {
                    maybePeerUpdateChanged();
                }
                // The broadcast reads wips and trash before m_wb.postApply runs.
                repo.broadcastAlert (m_wb.wips(),m_wb.trash(),keystoreTouched);
                m_wb.postApply();
            }
            // Read-only checkouts are reported after the commit, so the other items are already
            // saved when this throws.
            if (m_roBin.size() > 0) {
                err.setLength(0);
                Iterator it = m_roBin.values().iterator();
                while (it.hasNext()) {
                    OmStoreItem ii = (OmStoreItem)it.next();
                    err.append (
                        "Item: ").append (ii.getDisplayName()).
                        append (" cannot be saved as it is marked as read-only");
                }
                if (err.length() > 0) {
                    throw new BCObjectWithoutLockException (err.toString());
                }
            }
        } catch (BCObjectModelException e) {
            // Model exceptions pass through unchanged; any other exception is wrapped in
            // BCObjectModelException.
            throw e;
        } catch (Exception e) {
            throw new BCObjectModelException (e);
        } finally {
            if (!success) {
                // On failure the host and server-info flags are cleared, so a later apply starts
                // clean.
                resetSaveIndicators();
            }

            // Runs on success and on failure: unbinds the connection, drops discarded placeholders
            // from the bin by oid, and restores permission checks if they were switched off.
            bind (null);
            Map m = m_wb.wipsForEdit();
            for (int i=0; i<junk.size(); i++) {
                m.remove (junk.get(i));
            }

            if (uac != null) {
                uac.switchOnUACCheck();
            }
        }

        return dbce;
    }

    public void onUnlockItems ()
    {
        // With the read-only bin empty, later applies no longer report those items.
        m_roBin.clear();
    }

    public void onPeerChanges()
    {
        onPeerChanges (null);
    }

    /**
     * Touched oids are merged under m_cacheFetchLock, the lock cacheState holds while it refreshes
     * m_items with m_oidTouched, so merging and a refresh do not interleave. stale() runs whether
     * or not any oids were given.
     */
    public void onPeerChanges(Map oidTouched)
    {
        // trace is null when debugging is off, which skips building the messages.
        BCTrace trace = TracerFactory.dft().isDebug() ? TracerFactory.dft() : null;
        if (trace != null) {
            trace.debug ("OnPeerChanges: Detected on session: "+getRepository().getCookie());
        }

        if (oidTouched != null && oidTouched.size() > 0) {
            synchronized (m_cacheFetchLock) {
                for (Object item : oidTouched.keySet()) {
                    // Keys are cast to String, so a key of any other type throws
                    // ClassCastException.
                    m_oidTouched.put((String)item, oidTouched.get(item));
                    if (trace != null) {
                        trace.debug("OnPeerChanges: "+"  +++ oid="+item);
                    }
                }
            }
        }

        stale();
    }

//
//Private methods
//
    private void preCommit()
    {
        // Runs before the commit call and only when apply saw a new host participant.
        if (m_newHost != null) {
            postApply_newHost();
        }
    }

    /**
     * Called only after a successful apply. The save indicators are reset even if a pool test
     * throws.
     */
    private void postApply()
    {
        try {
            if (m_ssChanged) {
                postApply_siChanged();
            }
            maybeDefHostChanged();
        } finally {
            resetSaveIndicators();
        }
    }

    /**
     * Resyncs peers through the configuration repository, using the JNDI context URL of the
     * intercomponent JMS transport. Returns with no effect when there is no configuration
     * repository or JMS transport. Server info must exist, because si is used without a null test.
     */
    private void maybePeerUpdateChanged() throws Exception
    {
        DbRepository repo = (DbRepository)getRepository();
        ConfigurationRepository cfg = (ConfigurationRepository)repo.cfgImpl();
        if (cfg == null) {
            return;
        }

        OmServerInfo si = (OmServerInfo) getRepository().getSystemStore().getServerInfo ();
        OmInterCommInfo ici = (OmInterCommInfo)si.getIntercomponentsInfo ();
        IJmsTransport jms = ici == null ? null : ici.getInterComponentJMS ();
        if (jms != null) {
            String v[] = new String[1];
            v[0] = jms.getJndiContextUrl ();
            cfg.resyncForPeerUpdate (repo, v);
        }
    }

    /**
     * Sets the touched participant as the default host on server info again, if server info
     * exists.
     */
    private void maybeDefHostChanged ()
    {
        if (m_defHostTouched != null) {
            OmServerInfo si = (OmServerInfo)getRepository().getSystemStore().getServerInfo();
            if (si != null)  {
                si.setDefaultHost (m_defHostTouched);
            }
        }
    }

    /**
     * Leaves an existing default host alone; otherwise the new host becomes the default and server
     * info is written.
     */
    private void postApply_newHost ()
    {
        OmServerInfo si = (OmServerInfo)getRepository().getSystemStore().getServerInfo();
        if (si == null) return;

        if (si.hasDefaultHost()) {
            return;
        }
        
        si.setDefaultHost (m_newHost);
        writeObject (si);
    }

    /**
     * Tests the connection pools for the RUNTIME, AUDIT and NR database mappings of the monitoring
     * settings, each only when both its mapping and its JDBC info exist.
     */
    private void postApply_siChanged ()
    {
        OmServerInfo si = (OmServerInfo)getRepository().getSystemStore().getServerInfo();
        if (si == null) return;

        IDBMapping m3 = si.getMonAndLog().getDBMapByName (BCDbMapConstant.RUNTIME.toString());
        IDBMapping m2 = si.getMonAndLog().getDBMapByName (BCDbMapConstant.AUDIT.toString());
        IDBMapping m = si.getMonAndLog().getDBMapByName (BCDbMapConstant.NR.toString());
        IJdbcInfo jdb3 = m3 == null ? null : m3.getJdbcInfo ();
        IJdbcInfo jdb2 = m2 == null ? null : m2.getJdbcInfo ();
        IJdbcInfo jdb = m == null ? null : m.getJdbcInfo ();

        //
        //Changes to runtime, audit and NR dbs:
        //test the connection pools as required
        //
        if (jdb3 != null) {
            impl().testConnectionPool (
                jdb3.getName(),
                jdb3.getJdbcDriver(),
                jdb3.getJdbcUrl(),
                jdb3.getUsername(),
                jdb3.getPasswordAsString(),
                jdb3.getMaxConnections()
            );
        }
        if (jdb2 != null) {
            impl().testConnectionPool (
                jdb2.getName(),
                jdb2.getJdbcDriver(),
                jdb2.getJdbcUrl(),
                jdb2.getUsername(),
                jdb2.getPasswordAsString(),
                jdb2.getMaxConnections()
            );
        }
        if (jdb != null) {
            impl().testConnectionPool (
                jdb.getName(),
                jdb.getJdbcDriver(),
                jdb.getJdbcUrl(),
                jdb.getUsername(),
                jdb.getPasswordAsString(),
                jdb.getMaxConnections()
            );
        }
    }

    /**
     * Trash-only variant of apply: removes locked, marked items on a bound write connection and
     * commits if any were removed. After success ce is cleared, so cancel receives null; on an
     * exception ce still holds the entry for cancel.
     */
    private void applyDELETE()
    {
        DBConnectionEntry ce = impl().writeDB();
        MDynaObj o;
        int cnt = 0;
        bind (ce);

        try {
            Iterator it = m_wb.trash().values().iterator();
            try {
                while (it.hasNext()) {
                    o = (MDynaObj)it.next();
                    if (o.isLocked() && o.markedDelete()) {
                        remove (o);
                        cnt ++;
                    }
                }
                if (cnt > 0) {
                    impl().commit(ce);
                }
            } catch (BCObjectModelException e) {
                throw e;
            } catch (Exception e) {
                throw new BCObjectModelException (e);
            }
            ce = null;
        } finally {
            impl().cancel (ce);
        }
    }

    /**
     * Save-only counterpart of applyDELETE; m_wb.postApply runs once the loop and any commit have
     * completed.
     */
    private void applyUPSERT()
    {
        DBConnectionEntry ce = impl().writeDB();
        MDynaObj o;
        int cnt = 0;

        try {
            bind (ce);
            Iterator it = m_wb.wips().values().iterator();
            try {
                while (it.hasNext()) {
                    o = (MDynaObj)it.next();
                    if (o.isLocked() && !o.markedDelete()) {
                        save (o); cnt++;
                    }
                }
                if (cnt > 0) {
                    impl().commit (ce);
                }
                ce = null; m_wb.postApply ();
            } catch (BCObjectModelException e) {
                throw e;
            } catch (Exception e) {
                throw new BCObjectModelException (e);
            }
        } finally {
            impl().cancel (ce);
        }
    }

    public void undoChanges()
    {
        flush (false);
    }

    /**
     * Delegates to the implementation's sequence broker, passing this store as context.
     */
    public long getNextSeqno(MUserDefined ud)
    {
        return impl().seqnoBroker().getNextSeqno (this,ud);
    }

    /**
     * ----------------------------------------------------------------------
     * Checkout object for readonly
     *
     * No locking performed
     * ----------------------------------------------------------------------
     */
    public MDynaObj checkoutForReadOnly (MDynaObj readOnlyCopy)
    {
        // Keyed by oid, so a second read-only checkout of the same oid replaces the first. No lock
        // is taken, and apply throws a read-only error while any entry remains.
        if (readOnlyCopy != null) {
            m_roBin.put (readOnlyCopy.getOid(),readOnlyCopy);
        }
        return readOnlyCopy;
    }

    /**
     * Needs write access (ok2w) and a context type. If this session already locks the item, the
     * bin's copy is returned so pending edits are kept. Otherwise a new item is locked as given,
     * an existing one is fetched by oid through listStoreObjectViaOid, and the result is locked
     * and registered with the caches and bin.
     */
    public MDynaObj checkout (MDynaObj item)
    {
        ok2w();

        if (item == null) {
            return null;
        }

        if (!((MUserDefined)item.getType()).isContext()) {
            throw new BCObjectModelException ("cannot checkout non-context objects");
        }

        MUserDefined ud = (MUserDefined)item.getType();
        String cookie = ss().getCookie ();
        String oid = item.getOid();
        MDynaObj lo = null;

        if (repo.getLockMgr().isLocked (cookie,item)) {
            QSelect qry = createQuery();
            QSelector sel = qry.and();
            sel.add (ud.getPropertyByName ("oid"),oid);
            lo = m_wb.getItemBy (ud,qry);
        }

        //
        //Locked already, no need to do it again
        //
        if (lo != null && lo.isLocked()) {
            return lo;
        }

        // A new item has no stored row to fetch, so the caller's instance itself is locked.
        lo = item.isNew() ? item : listStoreObjectViaOid (oid);

        if (lo != null) {
            // If the lock manager refuses, lockObj throws before onLock, so the caches learn only
            // of items that were actually locked.
            lockObj (cookie,lo); onLock (lo);
        }

        return lo;
    }

    /**
     * Checkout by oid is not supported; this always throws BCIllegalMethodException.
     */
    public MDynaObj checkout (String oid)
    {
        throw new BCIllegalMethodException ("checkout(oid)");
    }

    /**
     * Plugins are uninstalled at once with their own commit. Other items are locked, marked for
     * delete, and wait for applyChanges.
     */
    public void delete (MDynaObj readOnlyCopy)
    {
        if (readOnlyCopy instanceof OmPluginInfo) {
            uninstallPlugin (readOnlyCopy);
        }  else {
            OmContextItem ci = (OmContextItem)lockForEdit ((IContextItem)readOnlyCopy);
            if (ci != null) {
                ci.markForDelete (true);
                onLock (ci);
            }
        }
    }

    /**
     * A refused lock throws; on success the object's own lock flag is set as well.
     */
    private MDynaObj lockObj (String cookie,MDynaObj obj)
    {
        if (!repo.getLockMgr().lockItem (cookie,obj)) {
            throw new BCObjectModelException ("Failed to lock");
        }
        obj.lock(); return obj;
    }

    /**
     * Undoes a checkout: drops any read-only copy, releases the lock-manager lock and the bin
     * entry, then clears the object's lock flag.
     */
    public void revert (MDynaObj item)
    {
        ok2w();

        if (item != null) {
            m_roBin.remove (item.getOid());
            repo.getLockMgr().unlockItem (ss().getCookie(),item);
            onUnlock (item); item.unlock ();
        }
    }

    /**
     * Deletes the data of every non-virtual type except InstallationInfo on one write connection
     * and commits once; freeCE runs in every case.
     */
    public void resetInstallation(String alias){
	DBConnectionEntry ce = impl().writeDB ();
        bind (ce);
        try
	{
	    Iterator it = MModel.dft().getTypes().values().iterator();
	    while (it.hasNext()) {
	        MUserDefined ud = (MUserDefined)it.next();
		if(ud.isVirtual()||"InstallationInfo".equals(ud.getName())) continue;
	        else
		     remove(ud);
	    }
	    impl().commit(ce);
	}
	catch (BCObjectModelException e) {
	    impl().cancel (ce); throw e;
	} catch (Exception e) {
	    throw new BCObjectModelException (e);
	} finally {
	    impl().freeCE (ce);
	}
    }

    /**
     * Clears the local caches first, then deletes the data of every non-virtual type and commits
     * once; freeCE runs in every case.
     */
    public void reset()
    {
        DBConnectionEntry ce = impl().writeDB ();
        bind (ce); flush (true);
        try {
            Iterator it = MModel.dft().getTypes().values().iterator();
            while (it.hasNext()) {
                MUserDefined ud = (MUserDefined)it.next();
                // The empty branches keep data for types whose name contains jasper in any case,
                // and for virtual types.
                if (ud.getName().toLowerCase().contains("jasper")) {
                } else if (ud.isVirtual()) {
                } else {
                    remove (ud);
                }
            }
            impl().commit (ce);
        } catch (BCObjectModelException e) {
            impl().cancel (ce); throw e;
        } catch (Exception e) {
            throw new BCObjectModelException (e);
        } finally {
            impl().freeCE (ce);
        }
    }

    /**
     * Inserts one sequence row for each non-virtual type except Seqno itself, with a fresh Seqno
     * oid, the type name and the value 1, then commits once. SQL is traced only when debug is on
     * and the system property bc.repo.db.sql.log is true.
     */
    public void resetSeqnoEntries ()
    {
        DBConnectionEntry ce = impl().writeDB ();
        bind (ce);
        Connection cn = ce.getConnection ();

        BCTrace tracer=TracerFactory.dft ();
        boolean dbg=false;
        if(tracer.isDebug()) {
            dbg= "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"));
        }

        try {
            MTypeFactory fac = MModel.dft ();
            MUserDefined sn = (MUserDefined)fac.getTypeByName (OmSeqno.getGlobalMoniker());
            String sql = impl().seqnoINSERT_sql (sn);
            // The slots follow the parameter order of seqnoINSERT_sql. Slot 2 stays 1 for every
            // row, while slots 0 and 1 change per type.
            Object vals[] = new Object[3];
            vals[2] = new Integer (1);

            Iterator it = MModel.dft().getTypes().values().iterator();
            while (it.hasNext()) {
                MUserDefined ud = (MUserDefined)it.next();
                String n = ud.getName ();
                if (ud.isVirtual() || "Seqno".equals (n)) continue;

                vals[0] = MUtil.newOid (OmSeqno.getGlobalMoniker());
                vals[1] = n;

                if(dbg) {
                    tracer.debug (sql);
                }

                impl().execForUpdate (sql,vals,cn);
            }
            impl().commit (ce);
        } catch (BCObjectModelException e) {
            impl().cancel (ce); throw e;
        } catch (Exception e) {
            throw new BCObjectModelException (e);
        } finally {
            impl().freeCE (ce);
        }
    }

    /**
     * ----------------------------------------------------------------------
     * Store anchor --> Null in db, the server-info object is it!
     * ----------------------------------------------------------------------
     */
    public Object getStoreAnchor ()
    {
        // Looks up server info by one fixed oid in memory only (bin, then cache), without the
        // permission check that findObjectBy adds.
        MUserDefined ud = (MUserDefined)MModel.dft().getTypeByName (OmServerInfo.getGlobalMoniker());
        MProperty p = ud.getPropertyByName ("oid");
        QSelect qry = createQuery();
        QSelector sel = qry.and();
        sel.add (p,"ServerInfo?4028828a02de0db60102de0db7140000");
        return scanMemForOne (ud,qry);
    }

    public OmServerInfo getAnchor ()
    {
        return (OmServerInfo)getStoreAnchor();
    }

    /**
     * Same as checkout; the result is the session's locked copy.
     */
    public IContextItem lockForEdit (IContextItem context)
    {
        MDynaObj ci = (MDynaObj)checkout ((MDynaObj)context);
        return (IContextItem)ci;
    }

    /**
     * Goes through delete(), which uninstalls plugins immediately.
     */
    public void lockForDelete (IContextItem context)
    {
        delete ((MDynaObj)context);
    }

    /**
     * Goes through revert, so unlocking also needs write access.
     */
    public void unlock (IContextItem ci)
    {
        MDynaObj o = (MDynaObj)ci;
        revert (o);
    }

    /**
     * Clears the item from the read-only bin, the bin and both caches without calling the lock
     * manager; stolenByForce uses it when this session is the forcer. The int argument is not
     * read.
     */
    public void unlock (OmStoreItem obj,int dummy)
    {
        if (obj != null) {
            m_roBin.remove (obj.getOid());
            m_wb.onUnlock  (obj);
            m_sysObjs.onUnLock (obj);
            m_items.onUnLock (obj);
        }
    }

    /**
     * When this session forced the lock, its local copies are dropped. Otherwise the wip and trash
     * copies record the user who took the lock, so apply reports them.
     */
    public void stolenByForce (Object forcerID,String uid,OmStoreItem obj)
    {
        if (obj != null) {
            OmStoreItem i = (OmStoreItem)m_wb.trash().get (obj.getOid());
            OmStoreItem j = (OmStoreItem)m_wb.wips().get (obj.getOid());

            Object me = getRepository().getCookie ();
            if (ObjectUtils.equals (me,forcerID)) {
                unlock (obj,911);
            } else {
                if (j != null) j.setThief (uid);
                if (i != null) i.setThief (uid);
            }
        }
    }

    public void unlock (String oid)
    {
        // The read-only entry is removed only for a non-null oid, but the bin's onUnlock is called
        // with the oid as given.
        if (oid != null) {
            m_roBin.remove (""+oid);
        }
        m_wb.onUnlock (oid);
    }

    public void newObject (MDynaObj obj)
    {
        // Context items and channel info are registered as locked with the cache map for their
        // type; getCM may resync caches first. Other new objects are not tracked here.
        if (obj instanceof OmContextItem || obj instanceof OmChannelInfo) {
            getCM(obj.getType()).onLock ((OmStoreItem)obj);
        }
    }

    public void close ()
    {
        // Flushes rather than refreshes the system objects, then cleans up both cache maps.
        flush (true);
        m_items.cleanup ();
        m_sysObjs.cleanup ();
    }

    public void onCreate()
    {
        // Returns early unless the implementation connects on init and the database is
        // initialized; only then does OmUtil.ks(ss()).onCreate() run.
        if (!impl().getConnectDBonInit() || !impl().isDBInited()) {
            return;
        }
        OmUtil.ks(ss()).onCreate();
    }

    public OmStoreItem onLoad (OmStoreItem ii,QSelect cri)
    {
        // With an empty bin the loaded item passes through; otherwise the bin's locked copy may be
        // swapped in.
        return m_wb.isEmpty() ? ii : m_wb.swapWithBin (ii);
    }

    /**
     * Replaces each loaded item with its bin copy and drops items for which swapWithBin returns
     * null. If the query carries a sync callback, new and undeleted wips of the loaded type are
     * offered to it. The type comes from the first item, so an empty list offers no new items.
     */
    public List onLoad (List lst,QSelect cri)
    {
        if (m_wb.isEmpty()) {
            return lst;
        }

        List ret = new ArrayList ();
        OmStoreItem ii;
        MUserDefined ud=null;
        ISyncNewCallback cb = cri == null ? null : cri.syncNewCB ();

        for (int i=0; i<lst.size(); i++) {
            ii = (OmStoreItem)lst.get(i);
            if (ud == null) ud = ii.getType();
            ii = m_wb.swapWithBin (ii);
            if (ii != null) {
                ret.add (ii);
            }
        }

        if (cb != null && ud != null) {
            Iterator it = m_wb.wips().values().iterator();
            while (it.hasNext()) {
                ii = (OmStoreItem)it.next();
                if (ii.isNew() && ud.equals(ii.getType()) && !ii.markedDelete()) {
                    cb.onLoad (ii,ret);
                }
            }
        }

        return ret;
    }

    public boolean isWritable ()
    {
        return getRepository().isWritable();
    }

    public boolean isReadOnly()
    {
        return getRepository().isReadOnly();
    }

//
//Private stuff
//
    private OmStoreItem scanMemForOne (MUserDefined ud,QSelect c)
    {
        // The bin is checked first, so this session's edited copy wins over the cached one.
        OmStoreItem ii = m_wb.getItemBy (ud,c);
        if (ii == null) {
            ii = getCM(ud).getOne(ud,c);
        }
        return ii;
    }

    private Map scanMemForMany (MUserDefined ud,QSelect c)
    {

        // Cache only; bin copies are not merged here.
        return getCM(ud).getMany(ud,c);
    }

    private void onUnlock (MDynaObj obj)
    {
        m_wb.onUnlock (obj);
    }

    private void onLock (MDynaObj obj)
    {
        // Registers the item as locked with both caches and the bin.
        OmStoreItem si = (OmStoreItem)obj;
        m_sysObjs.onLock (si);
        m_items.onLock (si);
        m_wb.onLock (si);
    }

    /**
     * ----------------------------------------------------------------------
     * It clears the wip bin, the read-only bin and item cache.
     * It flushes the sys objs cache on close, otherwise refreshes it.
     * ----------------------------------------------------------------------
     */
    void flush (boolean onClose)
    {
        // undoChanges passes false; reset and close pass true.
        m_items.flush();
        m_wb.flush();
        m_roBin.clear();
        if (onClose) {
            m_sysObjs.flush();
        } else {
            m_sysObjs.refresh();
        }
    }

    /**
     * ----------------------------------------------------------------------
     * Returns the cache map holding the given type, syncing caches first
     * ----------------------------------------------------------------------
     */
    private DbCacheMap getCM (MUserDefined ud)
    {
        // If the system-object cache fails verify, stale() is called; cacheState then refreshes
        // when the update counters differ.
        if (!verify()) stale();
        cacheState(1);
        return m_sysObjs.isSysObjs(ud) ? m_sysObjs : m_items;
    }

    private boolean verify ()
    {
        // Validity is judged by the system-object cache alone.
        return m_sysObjs.verify ();
    }

    /**
     * ----------------------------------------------------------------------
     * Setup the cache maps, helpers, catalogs, etc
     * ----------------------------------------------------------------------
     */
    private void iniz (DbRepository r)
    {
        this.repo = r;
        m_sysObjs = new DbSysObjsMap (this);
        m_items = new DbItemsMap (this);
        m_wb = new DbWIPBin (this);

        // Helpers and catalogs are registered as named properties of this store; the OmKSHelper
        // instance is created first and stored under ksHelper.
        setProperty ("pdRegistry",new OmProductRegistry (this));

        OmKSHelper ks = new OmKSHelper (this);

        setProperty ("csHelper",new OmCSHelper (this));
        setProperty ("ksHelper",ks);
        setProperty ("osHelper",new OmOSHelper (this));
        setProperty ("ssHelper",new OmSSHelper (this));
        setProperty ("psHelper",new OmPSHelper (this));
        setProperty ("uacHelper",new OmUACHelper (this));
        setProperty ("boHelper",new OmBOHelper (this));
        setProperty ("customHelper",new OmCustomHelper (this));
	setProperty ("DomainTypeCatalog",new OmDomainTypeCatalog (this));
	setProperty ("RoleCatalog",new OmRoleCatalog (this));
    setProperty ("MigrationInfoCatalog",new OmMigrationInfoCatalog (this));
	setProperty ("UploadedFileCatalog",new OmUploadedFileCatalog (this));
	setProperty ("PartnerCCodeCatalog",new OmPartnerCCodeCatalog (this));
	setProperty ("SecurityInfoCatalog",new OmSecurityInfoCatalog (this));
	setProperty ("SupplyCCodeCatalog",new OmSupplyCCodeCatalog (this));
	setProperty ("ItemConstraintCatalog",new OmItemConstraintCatalog (this));
	setProperty ("BizAgreementCatalog",new OmBizAgreementCatalog (this));
	setProperty ("QueryCatalog",new OmQueryCatalog (this));
	setProperty ("BizLocationCatalog",new OmBizLocationCatalog (this));
	setProperty ("DomainIdCatalog",new OmDomainIdCatalog (this));

        // Cache-sync tracing is on when the system property bc.repo.db.cache.debug is true.
        m_cacheDbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.cache.debug"));
    }

    /**
     * Double-checked: a counter comparison first, then again under m_cacheFetchLock so only one
     * thread refreshes. The current counter is read before the refresh and stored as last-seen
     * after it. Example: current 5, last 4; last becomes 5, but if an update raises current to 6
     * during the refresh, the next call still sees a mismatch and refreshes again. Exceptions are
     * logged, not thrown, and then the counters stay unequal.
     */
    public void cacheState (int dir)
    {
        if (cache_ok()) return;
        try {
            synchronized (m_cacheFetchLock) {
                if (cache_ok()) return;
                try {
                    if (m_cacheDbg) {
                        TracerFactory.dft().debug ("CacheMap: +++ Synchronization started...");
                    }
                    m_syncInProcess = true;
                    long last = m_curUpdateCtr;
                    if (m_sysObjs != null) m_sysObjs.refresh();
                    if (m_items != null) m_items.refresh(m_oidTouched);
                    m_lastUpdateCtr = last;
                } finally {
                    m_syncInProcess = false;
                    if (m_cacheDbg) {
                        TracerFactory.dft().debug ("CacheMap: +++ Synchronization completed");
                    }
                }
            }
        } catch (Exception e) {
            TracerFactory.dft().error (e);
        }
    }

    private boolean cache_ok()
    {
        // The cache counts as current when the last synced counter equals the current counter.
        return m_lastUpdateCtr == m_curUpdateCtr;
    }

    private void resetSaveIndicators()
    {
        // Clears the per-apply flags: default host touched, server info changed, and new host.
        m_defHostTouched = null;
        m_ssChanged = false;
        m_newHost = null;
    }

    private void uninstallPlugin (String plugin)
    {
        // Looks up the plugin by name in the operation store and uninstalls it; a null name does
        // nothing.
        if (plugin != null) {
            uninstallPlugin ((MDynaObj)getRepository().getOperationStore().getPluginByName (plugin));
        }
    }

    /**
     * Deletes a plugin and what hangs off it, on one write connection with constraints off. For
     * each grammar it removes the enabled protocols and bindings whose grammarOid matches, the
     * uploaded files owned by the grammar or the plugin, and then the grammar. It then removes the
     * plugin and the installation info matched by nid. There is one commit at the end; finally
     * restores constraints, calls cancel and unbinds.
     */
    private void uninstallPlugin (MDynaObj plugin)
    {
        if (plugin == null) {
            return;
        }

        MProperty prop;
        QSelect qry;
        QSelector sel;
        List ret;
        MUserDefined ud;
        OmProtocolGrammar ii;
        OmPluginInfo p = (OmPluginInfo)plugin;
        Map m = p.getGrammars();
        List objs = new ArrayList (m.values());
        DBConnectionEntry ce = impl().writeDB();
        DBConnectionEntry e = ce;
        MTypeFactory fac = MModel.dft ();
        // Rows are selected through JdbcPeer on the same write connection.
        JdbcPeer jdbc = new JdbcPeer ((SOSession)getRepository(),impl());
        try {
            constraintOff();
            bind (ce);
            for (int i=0; i<objs.size(); i++) {
                ii = (OmProtocolGrammar)objs.get(i);

                //
                //Clean up active protocols
                //
                ud = fac.getTypeByName (OmEnabledProtocol.getGlobalMoniker());
                prop = ud.getPropertyByName ("grammarOid");
                qry = createQuery();
                sel = qry.and();
                sel.add (prop,ii.getOidAsString());
                ret = jdbc.doSelectAll (ud,new DbSelect (impl()).nc(qry),ce);
                for (int j=0; j<ret.size(); j++) {
                    OmEnabledProtocol ep = (OmEnabledProtocol)ret.get (j);
                    ep.markForDelete (true); remove (ep);
                }

                //
                //Clean up protocol bindings
                //
                ud = fac.getTypeByName (OmProtocolBinding.getGlobalMoniker());
                prop = ud.getPropertyByName ("grammarOid");
                qry = createQuery();
                sel = qry.and();
                sel.add (prop,ii.getOidAsString());
                ret = jdbc.doSelectAll (ud,new DbSelect (impl()).nc(qry),ce);
                for (int j=0; j<ret.size(); j++) {
                    OmProtocolBinding ob = (OmProtocolBinding)ret.get (j);
                    ob.markForDelete (true); remove (ob);
                }

                //
                //Delete artifacts uploaded for grammar
                //
                ud = fac.getTypeByName (OmUploadedFile.getGlobalMoniker());
                prop = ud.getPropertyByName ("ownerOid");
                qry = createQuery();
                sel = qry.and();
                sel.add (prop,ii.getOidAsString());
                // Uploaded files are deleted in bulk by query, without being loaded as objects.
                jdbc.doDelete (ud,new DbSelect (impl()).nc(qry),ce);

                //
                //Delete artifacts uploaded for plugin
                //
                ud = fac.getTypeByName (OmUploadedFile.getGlobalMoniker());
                // Runs once for each grammar with the same plugin oid, so it does not run when the
                // plugin has no grammars.
                prop = ud.getPropertyByName ("ownerOid");
                qry = createQuery();
                sel = qry.and();
                sel.add (prop,p.getOidAsString());
                jdbc.doDelete (ud,new DbSelect (impl()).nc(qry),ce);

                ii.markForDelete (true); remove (ii);
            }

            p.markForDelete (true); remove (p);

            //
            //Delete all installation info
            //
            ud = fac.getTypeByName (OmInstallationInfo.getGlobalMoniker());
            prop = ud.getPropertyByName ("nid");
            qry = createQuery();
            sel = qry.and();
            sel.add (prop,BCProductInfo.fromPlugin(p.getName()));
            jdbc.doDelete (ud,new DbSelect (impl()).nc(qry),ce);

            impl().commit(ce);
            // ce is cleared after the commit, so finally passes null to cancel.
            ce = null;
        } finally {
            constraintOn ();
            impl().cancel (ce);
            bind (null);
        }
    }

    //
    //Readonly bin
    //
    protected Map m_roBin = new HashMap ();

    //
    //Save indicators
    //
    private OmParticipant m_newHost;
    /**
     * Set when server info is saved in apply; it drives the peer resync after commit and the pool
     * tests in postApply.
     */
    private boolean m_ssChanged;
    /**
     * Default-host participant saved in this apply; postApply sets it on server info again.
     */
    private OmParticipant m_defHostTouched;

    //
    //Oids touched by peer changes
    //
    private ConcurrentMap<String, Object> m_oidTouched = new ConcurrentHashMap<String, Object>(100);
}
