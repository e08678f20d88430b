/*
 * Provides the base for database-backed stores. It writes, deletes, reads and checks model objects
 * through a new JdbcPeer on each call. Every database call runs in a two-attempt loop: a
 * DbBadConnException marks the cache stale and gets a fresh connection, and the last exception is
 * rethrown if both attempts fail. The field m_ce is shared state: the write path uses it directly,
 * while the read paths swap in a fresh read connection and always restore the old one afterwards.
 * Listing results are filtered by UACPermissionUtil read checks before they are returned.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.uac.BCUACAction;
import com.tibco.ax.fw.cfg.uac.BCUACException;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.UACPermissionUtil;
import com.tibco.ax.fw.impl.om.OmConfigGrammar;
import com.tibco.ax.fw.impl.om.OmInterfaceComponent;
import com.tibco.ax.fw.impl.om.OmProxyInfo;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.SSelect;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.model.MModel;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.model.MUtil;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.DBConnectionEntry;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class DbPersistBase extends SOStore implements IStore, BCConstants 
{
	/**
	 * When true, debugCache() reports cache debugging as enabled.
	 */
	protected boolean m_cacheDbg = false;
	/**
	 * This is the connection the write paths use. Read paths replace it only for the length of one
	 * query and then put the previous entry back.
	 */
	protected DBConnectionEntry m_ce;
	/**
	 * When true, eraseObject scans for dependents of interface components and proxy infos before
	 * deleting them.
	 */
	protected boolean m_cascadeConstraint = true;
	protected String m_id;
	protected DbRepository repo;
	protected Object m_cacheFetchLock = new Object();
	/**
	 * This lock guards m_curUpdateCtr, so that concurrent calls to stale() never lose an
	 * increment.
	 */
	protected Object m_cacheCtrLock = new Object(); 
	protected boolean m_syncInProcess = false;
	/**
	 * Both counters start at 1. Each connection failure advances m_curUpdateCtr through stale().
	 */
	protected long m_lastUpdateCtr = 1, m_curUpdateCtr = m_lastUpdateCtr;
	public DbUtil dbu;

	/**
	 * The store name stays "Unnamed" unless m_id is assigned later.
	 */
	protected DbPersistBase(DbRepository ss)
	{
		super(ss);
		this.dbu = ss.impl();
		m_id = "Unnamed";
	}

	public boolean isOpen() { 	return m_ss.isOpen(); }

	public String getStoreName() { return m_id; }

    public IRepository getRepository() { return (IRepository) m_ss; }

    public IConfigGrammar getGrammar() { return OmConfigGrammar.dft(); }

	/**
	 * Write operations call this as a precondition; it throws BCObjectModelException when the
	 * session is not writable.
	 */
	protected void ok2w()
	{
		if( !m_ss.isWritable() )
			throw new BCObjectModelException("Store not writable");
	}

	/**
	 * Null, transient and still-new objects return at once, because they have no database row to
	 * delete.
	 */
	protected void eraseObject(MDynaObj obj)
	{
		if(obj == null || obj.isTransient() || obj.isNew()) return;
		OmStoreItem itm = (OmStoreItem) obj;

		// The dependent scan runs only when cascading is on and the item is an
		// OmInterfaceComponent or OmProxyInfo, as chkCons decides.
		if(isConstraintSet() && chkCons(itm)  )
		{
			DbConstraints scdrop = new DbConstraints(this);
			scdrop.scanForDependents(itm);			
		}

		DbBadConnException bc = null;
		// There are two attempts. On a bad connection the cache is marked stale, the old write
		// connection is closed and m_ce is replaced by impl().writeDB() before the retry.
		for(int z=0; z<2; z++) {
			try {
				JdbcPeer bp = new JdbcPeer(m_ss, impl());
				bp.doDelete(itm, m_ce);
				return;
			} catch(DbBadConnException e) {	
				stale();
				bc = e;  
				impl().closeDB(m_ce);
				m_ce = impl().writeDB(); 
			} 
		}		
		// This line is reached only when both attempts failed, and it rethrows the second
		// exception.
		throw bc;

	}

	/**
	 * New objects are inserted and all others are updated. Transient objects skip the database but
	 * still have their modified and new flags cleared.
	 */
	protected void writeObject(MDynaObj obj)
	{
		if( obj == null ) return;
		if( !obj.isTransient() ) {
			OmStoreItem si = (OmStoreItem) obj;
			DbBadConnException bc = null;
			for(int z=0; z<2; z++) {
				JdbcPeer bp = new JdbcPeer(m_ss, impl());
				try {
					if( obj.isNew() ) bp.doInsert(si, m_ce);
					else {
						// The timestamp is recalculated only on the update path; an insert does
						// not call calcLMTS.
						si.calcLMTS();
						bp.doUpdate(si, m_ce);	
					}
					// Clearing bc before the break keeps a failure from the first attempt from
					// being rethrown after the second attempt succeeds.
					bc = null; break;

				} catch(DbBadConnException e) {	
					stale();
					bc = e;  
					impl().closeDB(m_ce);
					m_ce = impl().writeDB(); 
				} 
			}
			if( bc != null ) throw bc;
		}
		// The flags are reset only after a successful write or for transient objects, because a
		// thrown bc skips these lines.
		obj.setModified(false);
		obj.setNew(false);
	}

	protected void writeObject(MDynaObj obj, QSelect filter)
	{
		// not implemented
	}

	public void remove(MUserDefined ud)
	{
		DbBadConnException bc = null;
		for(int z=0; z<2; z++) {
			try {
				JdbcPeer bp = new JdbcPeer(m_ss, impl());
				bp.doDelete(ud, m_ce);
				return;
			} catch(DbBadConnException e) {	
				stale();
				bc = e;  
				impl().closeDB(m_ce);
				m_ce = impl().writeDB();
			} 
		}		
		throw bc;	
	}

	public boolean exists(MUserDefined ud, QSelect cri) 
	{
		return new JdbcPeer(ss(), impl()).doExists(ud, new DbSelect(impl()).nc(cri));
	}

	public QSelect createQuery() { return new SSelect(); }

	/**
	 * This fetches every match through listByGenericXXX and keeps only the objects that the
	 * repository's UAC allows this type to read. Unreadable objects are dropped silently and raise
	 * no error.
	 */
	public List listStoreObjects(MUserDefined ud, QSelect criteria)
	{
		List list = listByGenericXXX(ud, criteria);
		List newList = new ArrayList()	;	
		for(int i = 0; i < list.size(); i++)
		{
			MDynaObj o = (MDynaObj)list.get(i);			
			boolean canread = UACPermissionUtil.uacCanRead(this.getRepository(), o,ud); ;
			if( canread)
				newList.add(o);
		}
		return newList;
		
	}

	public List listStoreObjects(MUserDefined ud)
	{
		return listStoreObjects(ud, createQuery()) ;
	}

	public MDynaObj listStoreObjectViaOid(String oid)
	{
		MUserDefined ud = MModel.dft().getTypeByName(MUtil.splitOidGetType(oid));
		MProperty prop = ud.getPropertyByName("oid");		
		QSelect qry = createQuery();
		QSelector sel = qry.and();
		sel.add(prop, oid);
		return listStoreObject(ud, qry);
	}
	
	/**
	 * Only the first row is used. With no match the result is null, and a match that fails the
	 * read check throws BCUACException for READ instead of being hidden.
	 */
	public MDynaObj listStoreObject(MUserDefined ud, QSelect criteria) 
	{
		List lst = listByGenericXXX(ud, criteria);
		MDynaObj obj = (lst.size() == 0 ? null : (MDynaObj) lst.get(0));
		if (obj == null)
			return null;
		
		boolean canread = UACPermissionUtil.uacCanRead(getRepository(),obj, ud);
		if (!canread)
			throw new BCUACException(obj, BCUACAction.READ);
		return obj;
	}

	/**
	 * Unlike the write paths, each attempt opens its own read connection and binds it as m_ce. The
	 * finally block restores the previous entry and closes the read connection on success and on
	 * failure alike.
	 */
	public OIDNameMap mapStoreOIDNames(MUserDefined ud, QSelect cri)
	{
		DbBadConnException bc = null;
		DBConnectionEntry old = ce();
		Criteria c = new DbSelect(impl()).nc(cri);
		for(int z=0; z<2; z++) {
			DBConnectionEntry ce = impl().readDB();
			try {
				bind(ce);
				List lst = cri.getListofExplicitlySelectedProps();
				MProperty p1, p2; 
				// With no explicit selection the map is built from oid and nid. Otherwise the
				// first two explicitly selected properties supply the key and the value, so such a
				// selection needs at least two entries.
				if( lst.size() == 0) {
					p1= ud.getPropertyByName("oid");
					p2= ud.getPropertyByName("nid");
				} else {
					p1= (MProperty) lst.get(0);		
					p2= (MProperty) lst.get(1);	
				}
				OIDNameMap map = (OIDNameMap) new JdbcPeer(m_ss, impl()).
						doSelectOIDNameMap(ud, p1, p2, c, ce);
				// Entries whose oid fails the UAC read check are removed through the iterator, so
				// the caller gets the same map object minus unreadable entries.
				Iterator it = map.entrySet().iterator() ;	
				while( it.hasNext() )
				{
					Map.Entry entry = (Map.Entry) it.next();
					String oid = (String) entry.getKey();
					boolean canread = UACPermissionUtil.uacCanRead(this.getRepository(),oid, ud);
					String name = (String) entry.getValue();
					if(!canread)
						it.remove(); // failed uac						
				}						
				return map;
				
			} catch(DbBadConnException e) {	
				stale();
				bc = e;  
			} finally {
				bind(old);
				impl().closeDB(ce);
			}
		}		
		throw bc;	
	}

	public OIDList listStoreOIDs(MUserDefined ud, QSelect cri)
	{
		return listStoreOIDs(ud, cri, SORT_NID_NONE);
	}

    /**
     * sortNID is passed straight to doSelectOIDs. The column read is oid, or the first explicitly
     * selected property when one exists. The result is a new OIDList holding only the readable
     * oids, in their original order.
     */
    public OIDList listStoreOIDs(MUserDefined ud, QSelect cri, int sortNID)
	{
		DbBadConnException bc = null;
		DBConnectionEntry old = ce();
		Criteria c = new DbSelect(impl()).nc(cri);
		for(int z=0; z<2; z++) {
			DBConnectionEntry ce = impl().readDB();
			try {
				bind(ce);
				List lst = cri.getListofExplicitlySelectedProps();
				MProperty p; 
				if( lst.size() == 0) p= ud.getPropertyByName("oid");
				else p= (MProperty) lst.get(0);
				OIDList list = (OIDList) new JdbcPeer(m_ss, impl()).doSelectOIDs(ud, p, c, ce, sortNID);
				OIDList newList = new OIDList()	;			
				for(int i = 0; i < list.size(); i++)
				{
					String oid = (String)list.get(i);		
					boolean canread = UACPermissionUtil.uacCanRead(this.getRepository(),oid, ud);
					if(canread)
						newList.add(oid);
				}				
				return newList;
			} catch(DbBadConnException e) {	
				stale();
				bc = e;  
			} finally {
				bind(old);
				impl().closeDB(ce);
			}
		}		
		throw bc;
	}
	/**
	 * This builds a single-condition query, oid equal to the object's oid, and lets doRecalibrate
	 * refresh the item from the row it finds. It uses the same read-connection swap and
	 * two-attempt retry as the listing methods.
	 */
	public void recalibrate(MDynaObj obj)
	{
		DBConnectionEntry old = ce();
		MUserDefined ud = obj.getType();
		MProperty p = ud.getPropertyByName("oid");
		QSelect q = createQuery();
		QSelector sel = q.and();
		sel.add(p, obj.getOid());	
		Criteria c = new DbSelect(impl()).nc(q);
		DbBadConnException bc = null;
		for(int z=0; z<2; z++) {
			DBConnectionEntry ce = impl().readDB();
			try {
				bind(ce);
				new JdbcPeer(m_ss, impl()).doRecalibrate((OmStoreItem) obj, c, ce);				
				return;
			} catch(DbBadConnException e) {	
				stale();
				bc = e;  
			} finally {
				bind(old);
				impl().closeDB(ce);
			}
		}		
		throw bc;
		
	}
	/**
	 * This is the shared fetch for the object listings. It returns doSelectAll's list unfiltered,
	 * so callers apply the UAC checks themselves.
	 */
	protected List listByGenericXXX(MUserDefined ud, QSelect cri)
	{
		DBConnectionEntry old = ce();
		Criteria c = new DbSelect(impl()).nc(cri);
		DbBadConnException bc = null;
		for(int z=0; z<2; z++) {
			DBConnectionEntry ce = impl().readDB();
			try {
				bind(ce);
				return new JdbcPeer(m_ss, impl()).doSelectAll(ud, c, ce);
			} catch(DbBadConnException e) {	
				stale();
				bc = e;  
			} finally {
				bind(old);
				impl().closeDB(ce);
			}
		}		
		throw bc;	
	}
	
	public DBConnectionEntry ce() { return m_ce; }
	public void bind(DBConnectionEntry conn)  { m_ce = conn; }
	public boolean debugCache() { return m_cacheDbg; }
	/**
	 * This returns null when no connection entry is bound.
	 */
	protected Connection conn() { return m_ce == null ? null : m_ce.getConnection(); }
	protected DbUtil impl() { return repo.impl(); }

	/**
	 * The counter wraps from Long.MAX_VALUE back to 1 instead of overflowing. For example,
	 * starting at 1, three failures leave it at 4.
	 */
	protected void stale() {
		synchronized(m_cacheCtrLock) {
			if( (++m_curUpdateCtr) == Long.MAX_VALUE )
				m_curUpdateCtr = 1;
		}
	}

	/**
	 * Only these two item types trigger the dependent scan before deletion.
	 */
	private boolean chkCons(OmStoreItem i) {
		return i instanceof OmInterfaceComponent || i instanceof OmProxyInfo;
	}

	protected void constraintOff() { m_cascadeConstraint = false; 	}
	protected void constraintOn() { m_cascadeConstraint = true; 	}
	protected boolean isConstraintSet() { return m_cascadeConstraint; }
}
