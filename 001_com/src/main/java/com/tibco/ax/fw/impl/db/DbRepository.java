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
import com.tibco.ax.fw.cfg.pprofiles.IJasperReportStore;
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

/**
 * Implementation of the IRepository interface using databases for config
 * storage. A repository implementation is the aggregate that ties different
 * store interfaces (RInterfaces); it also operates as a factory to create store
 * objects according to session permissions and stores' clients needs. When the
 * repository is open for edit stores can be updated with config objects.
 * Apply(), flush() and undo() affect changes made to the store(s).
 * <p>
 * At any given time, a client may ask for a whatever RInterface store handler.
 * For instance the client might use this handler to store new data objects to
 * the repo. By invoking apply() all changes affect the persistent repository.
 * Alternatively by invoking undo() all changes get discarded.
 */

public class DbRepository extends SOSession implements IRepository, BCConstants {

   /**
    * cfgrepo and uaclogger are transient, so both are null after deserialization.
    */
   static final long serialVersionUID = -6601215909717856520L;

   public static final String MONIKER = "www.tibco.com.bc.db.repository";

   private transient ConfigurationRepository cfgrepo;
   private transient UACLogger uaclogger;
   private boolean m_autoShadowCreds;
   private boolean m_autoResolveAttrsAndProps;

   /**
    * Constructs a new instance. Clients should get a new instance either via
    * openForReads() or openForEdit(uac) calls.
    * 
    * @param repository the enclosing repository.
    * @param rw this instance's rw status.
    * @param uac the updater.
    * @param sid the db session id.
    * @see ConfigurationRepository#openForReads()
    * @see ConfigurationRepository#openForEdit(IUserAuthContext)
    */

   public DbRepository(ConfigurationRepository repository, Integer rw, IUserAuthContext uac, String sid) {
      // m_cookie must be assigned before inizStores(), which registers the new DbStore under
      // getCookie(). uaclogger is built last and receives this.
      cfgrepo = repository;
      m_cookie = sid;
      inizStores();
      set(uac, rw.intValue() > 0);
      uaclogger = new UACLogger(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public UACLogger getUACLogger() {
      return uaclogger;
   }

   @Override
   public void set(IUserAuthContext uac, boolean w) {
      // uac must be an SOUser or null, or the cast throws.
      setUserAndAccess((w ? SOAccess.RW : SOAccess.RO), (SOUser) uac);

      String ss = uac == null ? null : uac.getUsername();

      // Only this exact username turns on automatic shadow credentials. Every other name, and a
      // null uac, turns them off. Putting the literal first keeps a null username from throwing.
      if ("bcengine-userid=402880e60aab9dcd010aaba023cb03a9".equals(ss)) {
         m_autoShadowCreds = true;
      } else {
         m_autoShadowCreds = false;
      }

      // Binding-property resolution always follows the shadow-credential flag.
      m_autoResolveAttrsAndProps = m_autoShadowCreds;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IUserAuthContext getUAC() {
      return (IUserAuthContext) m_uid;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IConfigReader getReader(String protocol) {
      return new DbConfigReader(this, protocol);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IConfigWriter getWriter(String protocol) {
      return new DbConfigWriter(this, protocol);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IConfigReader getAnonymousReader() {
      return new DbConfigReader(this);
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IConfigGrammar getGrammar() {
      return OmConfigGrammar.dft();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isAutoResolveShadowCreds() {
      return m_autoShadowCreds;
   }

   @Override
   public boolean resolveBindingProps() {
      return m_autoResolveAttrsAndProps;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public String exportStorageSchema() {
      return impl().getDDLResource();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IProductRegistry getProductRegistry() {
      // Each store getter first checks that the session is open, then fetches its helper from the
      // session's DbStore by property name.
      precond();
      return (IProductRegistry) getStore().getProperty("pdRegistry");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IKeyStore getKeyStore() {
      precond();
      return (IKeyStore) getStore().getProperty("ksHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IOperationStore getOperationStore() {
      precond();
      return (IOperationStore) getStore().getProperty("osHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ISystemStore getSystemStore() {
      precond();
      return (ISystemStore) getStore().getProperty("ssHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IPProfileStore getPProfileStore() {
      precond();
      return (IPProfileStore) getStore().getProperty("psHelper");
   }

   @Override
   public IJasperReportStore getJasperReportStore() {
      precond();
      return (IJasperReportStore) getStore().getProperty("jrHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IBOStore getBOStore() {
      precond();
      return (IBOStore) getStore().getProperty("boHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ICustomStore getCustomStore() {
      precond();
      return (ICustomStore) getStore().getProperty("customHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public ICommonStore getCommonStore() {
      precond();
      return (ICommonStore) getStore().getProperty("csHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IUACStore getUACStore() {
      precond();
      return (IUACStore) getStore().getProperty("uacHelper");
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void clearAndReset() {
      DbStore store = getStore();
      store.reset();
      // Unlike DbInit.resetDB(), this also resets the seqno entries. Nothing is applied here.
      store.resetSeqnoEntries();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public IConfigSchema getSchema() {
      return OmConfigSchema.dft();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public List queryListOfItemsLocked() {
      return getLockMgr().getListOfItemsLocked();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void forceUnlockAllItems() {
      getLockMgr().forceUnlockAll(this);
      // undo(null) is the same logger call made by undo() and unlockItems(). forceUnlockItem
      // passes the single item instead.
      getUACLogger().undo(null);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void unlockItems() {
      // Locks are released by session cookie before the store is told about the unlock.
      getLockMgr().unlock(getCookie());
      getStore().onUnlockItems();
      getUACLogger().undo(null);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void forceUnlockItem(IContextItem ci) {
      getLockMgr().forceUnlock(this, (MDynaObj) ci);
      getUACLogger().undo((MDynaObj) ci);
   }

   private void inizStores() {

      // Registration runs on every construction. The cast below throws ClassCastException if
      // SODataSource.dft() is not a DbDataSource.
      SODataSource.registerImplementation("com.tibco.ax.fw.impl.db.DbDataSource", new Properties(), getClass()
            .getClassLoader());
      DbDataSource ds = (DbDataSource) SODataSource.dft();

      DbStore store = new DbStore(this);
      // The store is keyed by the session cookie. getStore() and undo() look it up by that key,
      // and cleanup() removes it.
      ds.putProperty(getCookie(), store);
      store.onCreate();
   }

   /**
    * Initializes the enclosing installation, if any. When the name is null or
    * empty, does nothing (quiet failure). For subsequent ops, see
    * updateInstallation()
    * 
    * @param alias the installation name or null for no-op.
    * @param prefix an optional prefix for repo artifacts.
    * @param platform the server's system flavour.
    * @see #updateInstallation()
    */

   @Override
   public void initInstallation(String alias, String prefix, BCPlatformType platform) {

      // A null or empty alias is a silent no-op.
      if (StringUtils.isEmpty(alias)) {
         return;
      }

      IServerInfo si = getSystemStore().addServerInfo(alias);
      si.setPrefix(prefix);
      si.setSystemFlavor(platform);
   }

   /**
    * Updates the enclosing installation.
    */

   public void updateInstallation() {
      getSystemStore().updateServerInfo();
   }

   /**
    * Applies any changes to the db.
    * 
    * @see ConfigurationRepository#openForEdit(IUserAuthContext)
    */

   @Override
   public void apply() {
      apply(false);
   }

   @Override
   public void flush() {
      DbStore store = getStore();
      store.flush(true);
   }

   @Override
   public void apply(boolean flush) {
      DbStore store = getStore();
      // The logger applies only after the store's changes succeed. If applyChanges throws, the log
      // is left as it was.
      store.applyChanges();
      getUACLogger().apply();

      if (flush) {
         // apply(true) passes false after applying, while flush() passes true without applying.
         store.flush(false);
      }
   }

   /**
    * Discards any changes to the db.
    * 
    * @see ConfigurationRepository#openForEdit(IUserAuthContext)
    */

   @Override
   public void undo() {
      DbDataSource ds = (DbDataSource) SODataSource.dft();
      // Fetches the store directly instead of through getStore(), so no open-session check is
      // made.
      DbStore store = (DbStore) ds.getConnection(getCookie());
      store.undoChanges();
      getUACLogger().undo(null);
   }

   public DbStore getStore() {
      precond();
      return (DbStore) SODataSource.dft().getConnection(getCookie());
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public boolean isReadOnly() {
      return !isWritable();
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void close() {
      // Errors while detaching are ignored so that super.close() always runs.
      try {
         cfgrepo.detach(this);
      } catch (Exception e) {
         // ok
      }
      super.close();
   }

   @Override
   public void inizServerInfo(IServerInfo info) {
      precond();
      cfgrepo.ext().inizServerInfo(info);
   }

   public void broadcastAlert(Map rem, Map mod, boolean ksTouched) {
      precond();
      cfgrepo.broadcastAlert(this, rem, mod, ksTouched);
   }

   /**
    * {@inheritDoc}. Forwards to peer sessions notifications about items
    * touched. Triggers a resync of the peer sessions.
    * 
    * @param oidTouched the items touched.
    * @param ksTouched sec items touched (if true)
    */

   @Override
   public void onPeerChanges(Map oidTouched, boolean ksTouched) {

      // Closed sessions ignore peer notifications. Without this check, getKeyStore() and
      // getStore() would throw RepositorySessionException.
      if (!isOpen()) {
         return;
      }

      if (ksTouched) {
         OmKSHelper ks = (OmKSHelper) getKeyStore();
         ks.resyncTCAs();
      }

      getStore().onPeerChanges(oidTouched);
   }

   /**
    * {@inheritDoc}. Forwards to peer sessions notifications about items
    * touched. Triggers a resync of the peer sessions.
    * 
    * @param ksTouched sec items touched (if true)
    */

   @Override
   public void onPeerChanges(boolean ksTouched) {
      // A null map means no specific items are named.
      onPeerChanges(null, ksTouched);
   }

   /**
    * {@inheritDoc}. Forwards to peer sessions notifications about items
    * touched. Triggers a resync of the peer sessions.
    */

   @Override
   public void onPeerChanges() {
      onPeerChanges(null, false);
   }

   /**
    * Cleanup shared stuff.
    */

   @Override
   protected void cleanup() {

      IUserAuthContext uac = getUAC();
      String uid = uac == null ? null : uac.getUsername();
      String id = getCookie();
      DbStoreManager mgr = getLockMgr();

      try {
         // This one username destroys the whole lock manager. Every other session releases only
         // its own locks. Each step has its own try so the store is still closed and its entry
         // removed when an earlier step fails.
         if ("bcgui-sysid=402880e60aab9dcd010aaba023cb03a9".equals(uid)) {
            mgr.destroy();
         } else {
            mgr.unlock(id);
         }
      } catch (Exception e) {
      }

      try {
         getStore().close();
      } catch (Exception e) {
      }

      // Removes the store that inizStores() registered under the same cookie.
      SODataSource.dft().removeProperty(id);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void onChange(Properties props) {
   }

   public DbStoreManager getLockMgr() {
      precond();
      return impl().lockManager();
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public Object getConnectionObject() {
      String[] s = impl().getJdbcInfo();
      return new RepoSystemJdbc(s[0], s[1], s[2], s[3]);
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void registerUpdateEventListener(StoreUpdateEventListener l) {
      // cfgrepo is null after deserialization, and registration then does nothing.
      if (cfgrepo != null) {
         cfgrepo.registerUpdateEventListener(l);
      }
   }

   /**
    * {@inheritDoc}.
    */
   @Override
   public void unregisterUpdateEventListener(StoreUpdateEventListener l) {
      if (cfgrepo != null) {
         cfgrepo.unregisterUpdateEventListener(l);
      }
   }

   /**
    * Every accessor that reaches the store or lock manager goes through here. A closed session
    * throws RepositorySessionException.
    */
   private void precond() {
      if (!isOpen()) {
         throw new RepositorySessionException();
      }
   }

   public ConfigurationRepository cfgImpl() {
      return cfgrepo;
   }

   public DbUtil impl() {
      // The repository's impl must be a DbUtil, or this cast throws.
      return (DbUtil) cfgrepo.impl;
   }
}
