/*
 * Represents one user session over the configuration repository. It registers DbDataSource and
 * attaches a per-session DbStore to it under the session cookie. Each typed sub-store accessor
 * checks that the session is open and then fetches a helper object from that DbStore by property
 * name. apply and undo pass through to the store and to the UACLogger together, and the lock
 * methods also discard unpersisted UAC records. Closing detaches the session from the
 * ConfigurationRepository, and cleanup releases locks and removes the store from the data source.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.ICommonStore;
import com.tibco.ax.fw.cfg.common.IConfigGrammar;
import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.common.IProductRegistry;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.common.StoreUpdateEventListener;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IConfigWriter;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.RepoSystemJdbc;
import com.tibco.ax.fw.cfg.factory.RepositorySessionException;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.systems.BCPlatformType;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.ISystemStore;
import com.tibco.ax.fw.cfg.uac.IUACStore;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;
import com.tibco.ax.fw.impl.om.IBOStore;
import com.tibco.ax.fw.impl.om.ICustomStore;
import com.tibco.ax.fw.impl.om.OmConfigGrammar;
import com.tibco.ax.fw.impl.om.OmConfigSchema;
import com.tibco.ax.fw.impl.om.OmKSHelper;
import com.tibco.ax.fw.model.MDynaObj;
import com.tibco.ax.fw.store.SOAccess;
import com.tibco.ax.fw.store.SODataSource;
import com.tibco.ax.fw.store.SOSession;
import com.tibco.ax.fw.store.SOUser;
import com.tibco.ax.fw.util.audit.UACLogger;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

public class DbRepository extends SOSession implements IRepository, BCConstants
{

	static final long serialVersionUID = -6601215909717856520L;
	public static final String MONIKER = "www.tibco.com.bc.db.repository";
	private transient ConfigurationRepository cfgrepo;
	private transient UACLogger uaclogger;
	// helper variables for automatic shadow resolution by the runtime
	private boolean m_autoShadowCreds;
	private boolean m_autoResolveAttrsAndProps;	

	/**
	 * The cookie must be assigned before inizStores, because the store is registered under
	 * getCookie(). Any rw value above zero makes the session read-write.
	 */
	public DbRepository(final ConfigurationRepository repository, final Integer rw, final IUserAuthContext uac, final String sid)
	{
        this.cfgrepo = repository;	
		m_cookie = sid;
		inizStores();
		set(uac, rw > 0);
		this.uaclogger = new UACLogger(this);
	}
	public UACLogger getUACLogger()
	{
		return this.uaclogger;
	}
	/**
	 * The access mode is RW when w is true and RO otherwise. A null uac leaves the username null,
	 * so both auto-resolve flags end up false.
	 */
	public void set(final IUserAuthContext uac, final boolean w)
	{
		setUserAndAccess(w ? SOAccess.RW :  SOAccess.RO , (SOUser) uac);
		final String ss = uac == null ? null : uac.getUsername();
		// The two flags become true only when the username equals this exact fixed string; any
		// other name, or null, clears them.
		if( "bcengine-userid=402880e60aab9dcd010aaba023cb03a9".equals(ss))	m_autoShadowCreds = true;
		else m_autoShadowCreds = false;
		m_autoResolveAttrsAndProps = m_autoShadowCreds;
	}	
	
	public IUserAuthContext getUAC()
	{
		return (IUserAuthContext) this.m_uid;
	}
	
	public IConfigReader getReader(final String protocol)
	{
		return new DbConfigReader(this, protocol);
	}
	
	public IConfigWriter getWriter(final String protocol)
	{
		return new DbConfigWriter(this, protocol);
	}
	
	public IConfigReader getAnonymousReader()
	{
		return new DbConfigReader(this);
	}

    public IConfigGrammar getGrammar()
    {
        return OmConfigGrammar.dft();
    }

	public boolean isAutoResolveShadowCreds()
	{
		return m_autoShadowCreds;
	}
	
	public boolean resolveBindingProps()
	{
		return this.m_autoResolveAttrsAndProps;
	}
	
	public String exportStorageSchema()
	{
    	return impl().getDDLResource();
	}

	/**
	 * Each of these accessors throws RepositorySessionException on a closed session, through
	 * precond, and then casts the helper stored in the DbStore under a fixed property name.
	 */
	public IProductRegistry getProductRegistry() 
	{
		this.precond();
		return (IProductRegistry) this.getStore().getProperty("pdRegistry");
	}
	
	public IKeyStore getKeyStore() 
	{
		this.precond();
		return (IKeyStore) this.getStore().getProperty("ksHelper");
	}
	
	public IOperationStore getOperationStore() 
	{
		this.precond();
		return (IOperationStore) this.getStore().getProperty("osHelper");
	}
	
	public ISystemStore getSystemStore() 
	{
		this.precond();
		return (ISystemStore) this.getStore().getProperty("ssHelper");
	}
	
	public IPProfileStore getPProfileStore() 
	{
		this.precond();
		return (IPProfileStore) this.getStore().getProperty("psHelper");
	}
	
	public IBOStore getBOStore() 
	{
		this.precond();
		return (IBOStore) this.getStore().getProperty("boHelper");
	}
	
	public ICustomStore getCustomStore() 
	{
		this.precond();
		
		return (ICustomStore) this.getStore().getProperty("customHelper");
	}
	public ICommonStore getCommonStore()
	{
		this.precond();
		return (ICommonStore) this.getStore().getProperty("csHelper");
	}
	public IUACStore getUACStore()
	{
		this.precond();
		return (IUACStore) this.getStore().getProperty("uacHelper");
	}
	/**
	 * This resets the store and then its sequence-number entries, in that order.
	 */
	public void clearAndReset() {
		DbStore store = this.getStore();
		store.reset();
		store.resetSeqnoEntries();
	}
	
	public IConfigSchema getSchema() {
		return OmConfigSchema.dft();
	}
	
	public List queryListOfItemsLocked()
	{
		return this.getLockMgr().getListOfItemsLocked();
	}
	
	/**
	 * This breaks every lock held in the lock manager for this session, then undoes all pending
	 * UAC log entries, not just those of one item.
	 */
	public void forceUnlockAllItems()
	{
		this.getLockMgr().forceUnlockAll(this);
		this.getUACLogger().undo(null);// nuke unpersisted UACs
	}

	/**
	 * Only locks owned by this session's cookie are released. The store is notified next, and then
	 * the pending UAC entries are discarded.
	 */
	public void unlockItems()
	{
		this.getLockMgr().unlock(this.getCookie());
		this.getStore().onUnlockItems();
		this.getUACLogger().undo(null);// nuke unpersisted UACs
	}

	/**
	 * The UAC undo is limited to the single item that was unlocked.
	 */
	public void forceUnlockItem(final IContextItem ci) 
	{
		this.getLockMgr().forceUnlock(this, (MDynaObj) ci);
		this.getUACLogger().undo((MDynaObj) ci);
	}
	
	/**
	 * The implementation is registered first, so that SODataSource.dft() can be cast to
	 * DbDataSource. onCreate runs only after the store is attached under the cookie.
	 */
	private void inizStores()
	{
		SODataSource.registerImplementation(DbDataSource.class.getName(),new Properties(),this.getClass().getClassLoader());
		// attach DbStore to the data source under this session's cookie
		final DbDataSource ds = (DbDataSource) SODataSource.dft();
		final DbStore store = new DbStore(this);
		ds.putProperty(getCookie(), store);
		store.onCreate();
	}
	
	/**
	 * A null or empty alias does nothing. Otherwise a server info is added and given the prefix
	 * and platform flavour.
	 */
	public void initInstallation(final String alias, final String prefix, final BCPlatformType platform) {
		if (StringUtils.isEmpty(alias))
			return;
		final IServerInfo si = this.getSystemStore().addServerInfo(alias);
		si.setPrefix(prefix);
		si.setSystemFlavor(platform);
	}

	public void updateInstallation() {
		this.getSystemStore().updateServerInfo();
	}
	
	public void apply() {
		apply(false);	
	}
	public void flush() {
		final DbStore store = this.getStore();
		store.flush(true);
	}
	
	/**
	 * Store changes are applied before the UAC log is applied. The store is flushed with false
	 * only when flush is requested, while flush() on its own passes true.
	 */
	public void apply(final boolean flush)
	{
		final DbStore store = this.getStore();
		store.applyChanges();
		this.getUACLogger().apply();

		if(flush)
			store.flush(false);
		
	}
	
	/**
	 * The store is looked up straight from the data source, without the open-session check that
	 * getStore performs.
	 */
	public void undo()
	{
		final DbDataSource ds = (DbDataSource) SODataSource.dft();
		final DbStore store =  (DbStore) ds.getConnection(getCookie());
		store.undoChanges();
		this.getUACLogger().undo(null);
	}
	
	public DbStore getStore() 
	{
		this.precond();
		return (DbStore) SODataSource.dft().getConnection(getCookie());
	}



	public boolean isReadOnly()
	{
		return !isWritable();
	}
	
	/**
	 * Any failure to detach is ignored, so super.close() still runs.
	 */
	public void close()
	{
		try{
		this.cfgrepo.detach(this);
		} catch(final Exception ee){}
		super.close();
	}

	public void inizServerInfo(final IServerInfo si) 
	{
		this.precond();
		this.cfgrepo.ext().inizServerInfo(si);
	}
	
	/**
	 * this broadcast the message to all subscribed sessions to logically
	 * refresh themselves only if something has been serialized to db.
	 * so that their local view is updated.
	 * 
	 * @param rem collection of removed objects
	 * @param mod map of modified objects
	 * @param ksTouched true if ks has changed
	 */		
	public void broadcastAlert(final java.util.Map rem, final java.util.Map mod, final boolean ksTouched)
	{
		this.precond();
		this.cfgrepo.broadcastAlert(this, rem, mod, ksTouched);
	}
	
	/**
	 * this is called on each sessions when any session is applied. it allows
	 * the logical sessions to recalibrate itself so that it can keep pace
	 * with the change from another session and thereafter query will
	 * see the updated view. the map is an optional optimization 
	 * (for the impl) and may be null  
	 * 
	 * @param oidTouched map of touched instances, may be null
	 * @param ksTouched true if keystore changed 
	 */
	public void onPeerChanges(final Map oidTouched, final boolean ksTouched)
	{
		if( !isOpen() ) return;
		// The keystore is resynchronised before the store processes the touched oids, and a closed
		// session ignores peer changes entirely.
		if( ksTouched ) {
			final OmKSHelper ks = (OmKSHelper) getKeyStore();
			ks.resyncTCAs();
		}
		this.getStore().onPeerChanges(oidTouched);
	}

	public void onPeerChanges(final boolean ksTouched)
	{
		onPeerChanges(null, ksTouched);
	}
	
	public void onPeerChanges()
	{
		onPeerChanges(null, false );
	}

	/**
	 * For one fixed user id the whole lock manager is destroyed; every other user only releases
	 * the locks held under this session's cookie. Errors in either step and in closing the store
	 * are swallowed, so the store is still removed from the data source under the cookie.
	 */
	protected void cleanup()
	{
		final IUserAuthContext uac = getUAC();
		final String uid = uac == null ?  null : uac.getUsername();
		final String id = getCookie();
		final DbStoreManager mgr = getLockMgr();
        try {
			if( "bcgui-sysid=402880e60aab9dcd010aaba023cb03a9".equals(uid)) 
					mgr.destroy();
			else mgr.unlock(id);
		} catch(final Exception ee) {}
		try {
			getStore().close();
		} catch(final Exception ee) {}
		
		// now decouple and eliminate the store altogether
		SODataSource.dft().removeProperty(id);
	}

	public void onChange(final Properties props)
	{
		return;
	}

	public DbStoreManager getLockMgr() 
	{
		this.precond();
		// just delegate
		return this.impl().lockManager();
	}
	
	/**
	 * The first four entries of getJdbcInfo are passed to RepoSystemJdbc in their array order, so
	 * the array must hold at least four elements.
	 */
	public Object getConnectionObject()
	{
		final String[] s = this.impl().getJdbcInfo();
		return new RepoSystemJdbc(s[0], s[1], s[2], s[3]);
	}
	
	public void registerUpdateEventListener(final StoreUpdateEventListener l) {
		if(this.cfgrepo != null)
			this.cfgrepo.registerUpdateEventListener(l);
	}
	
	public void unregisterUpdateEventListener(final StoreUpdateEventListener l) {
		if(this.cfgrepo != null)
			this.cfgrepo.unregisterUpdateEventListener(l);
	}

	/**
	 * Every guarded accessor relies on this check, which turns use of a closed session into a
	 * RepositorySessionException.
	 */
	private void precond()
	{
		if( !isOpen() ) 
			throw new RepositorySessionException();
	}

	public ConfigurationRepository cfgImpl() { return this.cfgrepo; }
	/**
	 * This casts the repository's impl field to DbUtil, and the lock manager, DDL resource and
	 * JDBC info all come from it.
	 */
	public DbUtil impl() { return (DbUtil) this.cfgrepo.impl; }
}
