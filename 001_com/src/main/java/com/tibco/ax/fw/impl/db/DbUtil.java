/*
 * Sets up a JDBC-backed configuration store and hands out pooled connections to it. The
 * constructor loads bundled defaults, merges caller properties into the shared JDBCParams holder
 * `m_jdbc`, creates a named connection pool, detects the vendor, then reads database metadata and
 * the installed product version. Connections come out through readDB and writeDB, which both route
 * through getCE, and go back through commit, cancel or closeDB, each of which frees the entry to
 * the pool. `m_jdbc` is read by most methods and is rewritten by testConnectionPool when the
 * system pool is re-pointed. The class also builds and runs parameterised SQL and composes an
 * installation banner.
 */
package com.tibco.ax.fw.impl.db;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCDatabaseType;
import com.tibco.ax.fw.cfg.common.BCDbMapConstant;
import com.tibco.ax.fw.cfg.common.BCInstallType;
import com.tibco.ax.fw.cfg.common.BCObjectModelException;
import com.tibco.ax.fw.cfg.common.BCRepositoryConnException;
import com.tibco.ax.fw.cfg.common.BCVersionMisMatchException;
import com.tibco.ax.fw.cfg.common.IProductRegistry;
import com.tibco.ax.fw.cfg.common.JDBCParams;
import com.tibco.ax.fw.cfg.factory.BCProductInfo;
import com.tibco.ax.fw.cfg.factory.IRepoExtension;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.factory.RepositoryAccessException;
import com.tibco.ax.fw.cfg.factory.RepositoryException;
import com.tibco.ax.fw.cfg.opns.IPluginInfo;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.impl.db.ddl.DbDdlUtil;
import com.tibco.ax.fw.impl.om.OmInstallationInfo;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.DDLUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;

/**
 * Acts as the database-backed repository extension, owning one connection pool (identified by
 * `m_jdbc.poolID`) and one DbStoreManager lock manager.
 */
public class DbUtil implements BCConstants, IRepoExtension {

    /**
     * If the caller's properties lack this key, merge sets it to "true"; getConnectDBonInit also
     * falls back to true when it is missing.
     */
    private static final String JDBC_ON_INIT = "bc.repo.db.connectOnInit"; //$NON-NLS-1$
    /**
     * Read in merge from the bundled defaults before user properties are copied in, so the pool
     * size comes from the resources; missing values fall back to 16.
     */
    public static final String JDBC_POOL_SIZE = "bc.repo.db.tibcobc.poolsize"; //$NON-NLS-1$
    /**
     * Like the pool size, read from the bundled defaults before the user properties are merged.
     */
    private static final String JDBC_POOL_ID = "bc.repo.db.tibcobc.pool"; //$NON-NLS-1$
    private static final String JDBC_PREFIX = "bc.repo.db.tibcobc.prefix"; //$NON-NLS-1$
    /**
     * Read after merging, so user properties can switch SQL logging on; only the exact lowercase
     * "true" enables it.
     */
    private static final String JDBC_SQL_LOG = "bc.repo.db.sql.log";
    /**
     * Static and shared by all instances; each construction re-reads the system property,
     * case-insensitively.
     */
    private static boolean s_cacheDbg;
    
    /**
     * The order matters: defaults must load before merge reads pool settings from them, and the
     * pool must exist before initDB probes the database.
     */
    public DbUtil(Properties userProps) {
        this.initCore();
        // The db.properties entries are laid over cs.properties, so on a duplicate key the
        // db.properties value wins.
        this.props().putAll(MiscUtil.resource2Properties("com/tibco/ax/fw/impl/db/db.properties", this.getClass().getClassLoader()));
        try {
		this.merge(this.props(), userProps);
        OmUtil.initOnce(this.props());
        this.initDB();
        } catch (RuntimeException e) {
            if (m_jdbc.pm != null && m_jdbc.pm.connectionPoolExists(m_jdbc.poolID))
                m_jdbc.pm.releasePool(m_jdbc.poolID);
            throw e;
        }
        // Created only after initialisation succeeds, so the lock manager never exists for a store
        // that failed to connect.
        m_lm = new DbStoreManager();
        s_cacheDbg = "true".equalsIgnoreCase(System.getProperty("bc.repo.db.cache.debug"));
    }

	@Override
	public void finz() {
        try { m_lm.destroy(); }
        catch (Exception ignored) {;}
        TracerFactory.dft().info("Disabling DB-based Config Store...");
        if (m_jdbc.pm != null) 
            m_jdbc.pm.releasePool(m_jdbc.poolID);
    }

    /**
     * Returns a new broker on every call; brokers share this util and its pool.
     */
    public DbSeqnoBroker seqnoBroker() {
    	return new DbSeqnoBroker(this);
    }

    @Override
    public void inizServerInfo(IServerInfo si) {
    	IJdbcInfo ji = si.addJdbcInfo("bc-db");
    	ji.setJdbcDriver(this.m_jdbc.driver);
    	ji.setJdbcUrl(this.m_jdbc.url);
    	ji.setUsername(this.m_jdbc.uid);
    	ji.setPassword(this.m_jdbc.pwd);
    	
    	IMonitoringAndLog mon = si.getMonAndLog();
    	mon.addDBMap(BCDbMapConstant.RUNTIME.toString(), ji);
    	mon.addDBMap(BCDbMapConstant.AUDIT.toString(), ji);
    	mon.addDBMap(BCDbMapConstant.NR.toString(), ji);
    	
    	ji = si.addJdbcInfo("bc-check-point-db");
        ji.setJdbcDriver(this.m_jdbc.driver);
        ji.setJdbcUrl(this.m_jdbc.url);
        ji.setUsername(this.m_jdbc.uid);
        ji.setPassword(this.m_jdbc.pwd);	
    }

    /**
     * Callers pass the first four elements of this array positionally to the DbDdlUtil probes.
     */
    public String[] getJdbcInfo() {
        return m_jdbc.params();
    }
    
    public boolean getSqlLog() {
        return m_jdbc.sqlLog;
    }
    
    public boolean getConnectDBonInit() {
        return MiscUtil.getAsBoolean(this.getProperty(JDBC_ON_INIT), true);
    }

    /**
     * Parses the vendor string found by DDLUtil.getDBVendor during merge, or by testConnectionPool
     * after the system pool changes.
     */
    public BCDatabaseType getDatabaseVendor() {
        return BCDatabaseType.fromString(m_jdbc.vendor);
    }

    /**
     * Reports false instead of throwing when the installation probe hits an SQLException.
     */
    public boolean checkStorage() {
        String[] jdbc = m_jdbc.params();
        try {
            return DbDdlUtil.testInstall(jdbc[0], jdbc[1], jdbc[2], jdbc[3]);
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams the vendor-specific DDL resource into memory and returns it as text; an IOException
     * gives an empty string, and the finally block closes the buffer.
     */
    public String getDDLResource() {
        ByteArrayOutputStream out = null;
        try {
            DDLUtil.ddlToStream(
                DbDdlUtil.getResourcePath(m_jdbc.vendor),
                out = new ByteArrayOutputStream(),
                this.getClass().getClassLoader());
            return StringUtil.bytesToString(out.toByteArray());
        } catch (IOException e) {
            return "";
        } finally {
            MiscUtil.safeClose(out);
        }
    }
    
    /**
     * Logical database name, always the constant "tibcobc" set in merge; readDB(String) compares
     * against it.
     */
    public String DB() {
        return m_jdbc.db;
    }
    
    /**
     * Unlike isBCInstalled, this wraps SQL failures in BCObjectModelException instead of returning
     * false.
     */
    public boolean isDBInited() {
        try {
            String[] ret = m_jdbc.params();
            return DbDdlUtil.testBC(ret[0], ret[1], ret[2], ret[3]);
        } catch (SQLException e) {
            throw new BCObjectModelException(e);
        }
    }

    public Criteria nc() {
        return new Criteria();
    }

    /**
     * Builds prefix + domain + "." + field; for example, prefix "bc_", domain "Partner" and field
     * "name" give "bc_Partner.name".
     */
    public String qualifiedDbCol(MProperty prop) {
        MUserDefined ud = prop.getPropertyOf();
        String fn = prop.getFieldName();
        return
            new StringBuffer(m_jdbc.tblPrefix).append(ud.getDomainName()).
            append(".").append(fn).toString();
    }

    /**
     * Same prefix-plus-domain rule without the column, for example "bc_Partner".
     */
    public String qualifiedDbTable(MUserDefined ud) {
        return new StringBuffer(m_jdbc.tblPrefix).append(ud.getDomainName()).toString();
    }
    
    /**
     * Does nothing for a null entry or before a pool manager exists, so callers can pass whatever
     * they obtained.
     */
    public void freeCE(DBConnectionEntry ce) {
        if (ce != null && m_jdbc.pm != null) m_jdbc.pm.freeConnection(ce);
    }

    /**
     * Overloads equals rather than overriding Object.equals; it compares driver, URL, user and
     * password null-safely plus pool size, and ignores pool id, vendor and prefix.
     */
    public boolean equals(JDBCParams jdbc) {
        return
            ObjectUtils.equals(m_jdbc.driver, jdbc.driver) &&
            ObjectUtils.equals(m_jdbc.url, jdbc.url) &&
            ObjectUtils.equals(m_jdbc.uid, jdbc.uid) &&
            ObjectUtils.equals(m_jdbc.pwd, jdbc.pwd) &&
            jdbc.poolSz == m_jdbc.poolSz;
    }

    /**
     * Return Service System's connection pool Id.
     */
    public String getSystemPool() {
        return m_jdbc == null ? "" : m_jdbc.poolID;
    }

    /**
     * Accessor for lock manager maintained by this util.
     * @return lock manager.
     */
    public DbStoreManager lockManager() { return m_lm; }

    /**
     * Return a textual dump of items locked currently in store.
     */
    @Override
    public String dbgLockedItems() { return m_lm.dbgLocksInStore(); }

    /**
     * Unlock all items/locks currently held by the user.
     */
    @Override
    public void unlockAllItems() { m_lm.destroy(); }

    /**
     * Replaces `m_props` with the cs.properties resource; the constructor then adds db.properties
     * on top.
     */
    private void initCore() {
        m_props = MiscUtil.resource2Properties("com/tibco/ax/fw/impl/resource/cs.properties", this.getClass().getClassLoader());
    }

	/**
	 * Fills `m_jdbc` from both property sets, copies the caller's entries into `base`, and creates
	 * the pool; it returns the merged `base`.
	 */
	private Properties merge(Properties base, Properties props) {
	    m_jdbc.driver = props.getProperty("bc.repo.db.driver");
	    m_jdbc.url = props.getProperty("bc.repo.db.url");
	    m_jdbc.uid = props.getProperty("bc.repo.db.user");
	    m_jdbc.pwd = props.getProperty("bc.repo.db.password");
	    // The logical DB name is fixed here and never taken from properties.
	    m_jdbc.db = s_defaultDB;
	    m_jdbc.poolSz = MiscUtil.getAsInt(base.getProperty(JDBC_POOL_SIZE), 16);
	    m_jdbc.poolID = base.getProperty(JDBC_POOL_ID);
	    // An optional Driver object may be passed under this key; anything else that is not a
	    // Driver is rejected before a pool is built.
	    Object driverInstance = props.get("bc.repo.db.driverInstance");
	    if (driverInstance != null && !(driverInstance instanceof Driver))
	    	throw new BCRuntimeException("Invalid driver: " + driverInstance.getClass().getName() + ", expected " + Driver.class.getName());
	    Driver driver = (Driver)driverInstance;
        // This writes the default into the caller's own Properties object, not only into the
        // merged copy.
        if (props.getProperty(JDBC_ON_INIT) == null)
        	props.put(JDBC_ON_INIT, "true");
        base.putAll(props);
        try {
            // Failures in pool creation or vendor detection are wrapped in DbException.
            m_jdbc.pm = DBConnectionPoolManager.getInstance(driver);
            m_jdbc.pm.createConnectionPool(m_jdbc.poolID, m_jdbc.url, m_jdbc.driver, m_jdbc.uid, m_jdbc.pwd, m_jdbc.poolSz);
            m_jdbc.vendor = DDLUtil.getDBVendor(m_jdbc.driver, m_jdbc.url, m_jdbc.uid, m_jdbc.pwd);
        }
        catch (Exception e) { throw new DbException(e); }
        m_jdbc.sqlLog = "true".equals(base.getProperty(JDBC_SQL_LOG, "false"));
        m_jdbc.tblPrefix = base.getProperty(JDBC_PREFIX);
        return base;
    }
	
    /**
     * Reads database metadata first, then detects the installed product version;
     * BCObjectModelException passes through unchanged and any other exception is wrapped in one.
     */
    private void initDB() {
        TracerFactory.dft().info(
            "Software assemblies version=" + 
            MiscUtil.nullToNull(OmUtil.sBC) +
            ", accessing config store...");
        BCProductInfo pi = null;
        try {
            maybeUpdateDBMeta();
            String[] j = this.getJdbcInfo();
            pi = DbDdlUtil.detectBC(j[0], j[1], j[2], j[3]);
        } catch (BCObjectModelException e) { 
            throw e; 
        } catch (Exception e) { 
            throw new BCObjectModelException(e); 
        }
        TracerFactory.dft().info("Connected to DB-based Config Store: version=" +  MiscUtil.nullToNull(pi));
    }
    
    /**
     * With a null entry or connection nothing is committed, but the finally block still returns
     * the entry to the pool; commit failures become BCObjectModelException.
     */
    public void commit(DBConnectionEntry ce) {
        try { Connection c = ce == null ? null : ce.getConnection();
        if (c != null) c.commit(); }
        catch (BCObjectModelException e) { 
            throw e; }
        catch (Exception e) { 
            throw new BCObjectModelException(e); }
        finally { this.freeCE(ce); }
    }
    
    /**
     * Rolls back only when autocommit is off and swallows every exception; the entry is freed in
     * finally even when the catch returns.
     */
    public void cancel(DBConnectionEntry ce) {
        try { Connection c = ce == null ? null : ce.getConnection();
        if (c != null && !c.getAutoCommit()) c.rollback(); }
        catch (Exception e) { 
            return; }
        finally { this.freeCE(ce); }
    }

    /**
     * Behaves like cancel, but frees the entry after the try; this is still reached because the
     * catch swallows all Exceptions.
     */
    public void closeDB(DBConnectionEntry ce) {
    	try { Connection con = ce == null ? null : ce.getConnection();
        if (con != null && !con.getAutoCommit()) con.rollback(); }
        catch (Exception e) {;}
        this.freeCE(ce);
    }

    /**
     * Returns null for any name other than the logical DB, so writeDB(String) with another name
     * also yields null.
     */
    public DBConnectionEntry readDB(String db) {
        return m_jdbc.db.equals(db) ? getCE() : null;
    }

    public DBConnectionEntry readDB() {
        return getCE();
    }

    public DBConnectionEntry writeDB() { 
        return writeDB(m_jdbc.db); 
    }

    /**
     * Turns autocommit off, so the caller must finish with commit, cancel or closeDB; if that
     * fails, the entry is freed before the wrapped exception is thrown.
     */
    public DBConnectionEntry writeDB(String db) {
        DBConnectionEntry ce = this.readDB(db);
        Connection c = ce == null ? null : ce.getConnection();
        try {
            if (c != null) c.setAutoCommit(false);
            return ce; }
        catch (SQLException e) { this.freeCE(ce); throw new BCObjectModelException(e); }
    }
    
    public void safeClose(Statement stmt) {
        if (stmt != null) {
            try { stmt.close(); } catch (SQLException e) {;}
        }
    }

    /**
     * Return SEQNO table insert statement such as follows. 
     *   <code>INSERT INTO $db$.seqno(oid, nid, seqno) VALUES(?, ?, ?)</code>
     */
    public String seqnoINSERT_sql(MUserDefined sn) {
        // The user-defined type must have "seqno", "oid" and "nid" properties; the columns are
        // emitted in oid, nid, seqno order to match the three placeholders.
        StringBuffer buf = StringUtil.sb(512);
        MProperty seqnoProp = sn.getPropertyByName("seqno"),
            oidProp =sn.getPropertyByName("oid"),
            nidProp = sn.getPropertyByName("nid");
        buf.
            append("INSERT INTO ").
            append(this.qualifiedDbTable(sn)).
          append("(").
            append(oidProp.getFieldName()).append(",").
            append(nidProp.getFieldName()).append(",").
            append(seqnoProp.getFieldName()).
          append(")").
          append(" VALUES (?,?,?)");
        return buf.toString();
    }

    /**
     * Binds vals by 1-based position: Integer, Long and Double use the typed setters; byte[]
     * becomes a binary stream of its length; java.util.Date and its subclasses become a Timestamp
     * with the same milliseconds; other objects are bound as their toString.
     */
    public void execForUpdate(String sql, Object[] vals, Connection cn) { 
        PreparedStatement stmt = null;
        try {
            stmt = cn.prepareStatement(sql);
            // set values for input variables (if any)
            if (!MiscUtil.isEmptyArray(vals)) {
                int pos = 0;
                for (int i = 0; i < vals.length; i++) {
                    pos = i + 1;
                    Object o = vals[i];
                    if (o instanceof Integer) stmt.setInt(pos, ((Integer)o).intValue());
                    else if (o instanceof Long) stmt.setLong(pos, ((Long)o).longValue());
                    else if (o instanceof Double) stmt.setDouble(pos, ((Double)o).doubleValue());
                    else if (o instanceof byte[]) {
                        byte[] bin = (byte[])o;
                        stmt.setBinaryStream(pos, new ByteArrayInputStream(bin), bin.length); }
                    else if (o instanceof Date) {
                        Date d = (Date) o;
                        Timestamp ts = new Timestamp(d.getTime());
                        stmt.setTimestamp(pos, ts);
                    } else if (o != null) stmt.setString(pos, o.toString());
                }
            }
            // execute
            stmt.executeUpdate(); }
        catch (Exception e) {
            // Any failure, including during binding, is wrapped, and the statement is still closed
            // by the finally block.
            throw new BCObjectModelException(e); }
        finally { this.safeClose(stmt); }
    }

    @Override
    public boolean isRepoAvailable() throws RepositoryException {
    	try {
    		DDLUtil.testConnection(
                m_jdbc.driver, m_jdbc.url, 
                m_jdbc.uid, m_jdbc.pwd); } 
    	catch (SQLException e) { throw new RepositoryException(e); }
		return true;
	}

	@Override
	public boolean isBCInstalled() {
		boolean ok = false;
        try {
        	return DbDdlUtil.testBC(m_jdbc.driver, m_jdbc.url,
                m_jdbc.uid, m_jdbc.pwd); }
        catch (Exception e) { e.printStackTrace(); }
        return ok;        
	}

	@Override
	public void invalidateConnectionPoolByName(String pool) {
        if (pool != null)
            DBConnectionPoolManager.getInstance().invalidatePool(pool);
    }
	@Override
	public void invalidateConnectionPools() {
	    DBConnectionPoolManager pm = DBConnectionPoolManager.getInstance();
	    pm.invalidatePool(BCDbMapConstant.RUNTIME.toString());
        pm.invalidatePool(BCDbMapConstant.AUDIT.toString());
        pm.invalidatePool(BCDbMapConstant.NR.toString());
    } 

	/**
	 * The alias "system" maps to this store's own pool; only for that alias, and only when
	 * invalidatePool reports true, are `m_jdbc`'s driver, URL, user, password and pool size
	 * replaced by the arguments.
	 */
	public void testConnectionPool(String pool, String d,String u, String id,String pwd,int mc) {
		boolean isSys = false;
        if ("system".equals(pool)) {
            pool = this.getSystemPool();
            isSys = true;
        }
        if (DBConnectionPoolManager.getInstance().invalidatePool(pool, d, u, id, pwd, mc) && isSys) {
        	StringBuffer b = new StringBuffer("\n");
        	b.append(d).append("\n").append(u).append('\n').append(id);
            // The trace includes driver, URL and user, but not the password.
            TracerFactory.dft().debug("Changing configstore jdbc settings: " + b.toString());
        	m_jdbc.driver = d;
        	m_jdbc.url = u;
        	m_jdbc.uid = id;
        	m_jdbc.pwd = pwd;
        	m_jdbc.poolSz = mc;
        	// A failed vendor lookup is ignored, which keeps the previous vendor; `dbType` and
        	// `version` are not refreshed here.
        	try { m_jdbc.vendor = DDLUtil.getDBVendor(m_jdbc.driver, m_jdbc.url, m_jdbc.uid, m_jdbc.pwd); 
        	}catch (Exception ignored) {;}
        }
	}

	@Override
	public String banner(IRepository repo){
		StringBuffer buf = StringUtil.sb(512);
		try {
			String[] ids = m_jdbc.params();
			Boolean bb = DbDdlUtil.testInstall(ids[0], ids[1], ids[2], ids[3]);
			if (!bb) return "";
			IProductRegistry reg = repo.getProductRegistry();
			String hdr = "TIBCO BusinessConnect";
			OmInstallationInfo ii = (OmInstallationInfo)reg.getLastBCEntry();
			buf.append("\n");
			// A server line is added only when the last product entry is an INSTALL-type record.
			if (ii != null && BCInstallType.INSTALL == ii.getTypeOfInstall())
				buf.append(hdr).append(" Server ").append(ii.getVersionString()).
				append(" installed.").append("\n");
			// check plug-ins
			for (Object o : repo.getOperationStore().getPlugins().values()) {
				IPluginInfo pn = (IPluginInfo)o;
				ii = (OmInstallationInfo)reg.getLastPluginEntry(BCProductInfo.fromMoniker(pn.getName()));
				if (ii != null && BCInstallType.INSTALL == ii.getTypeOfInstall()) {
					String plugin = pn.getDisplayName();
					String grammar = null;
					String version = ii.getVersionString();
					// Two plugins get one extra fixed-grammar line before their declared grammars
					// are listed.
					if (BCProductInfo.fromMoniker(plugin) == "BC-HIPAA") {
						grammar = "EDI-X12";
						appendBannerLine(buf, hdr, plugin, grammar, version); } 
					else if (BCProductInfo.fromMoniker(plugin) == "BC-tibHIPAA") {
						grammar = "X12";
						appendBannerLine(buf, hdr, plugin, grammar, version); }
					// Adds one banner line per declared grammar, skipping "LostandFound".
					for (Object oo : pn.getGrammars().keySet()) {
						grammar = (String)oo;
						if (!("LostandFound".equals(grammar)))
							appendBannerLine(buf, hdr, plugin, grammar, version);
					}
				}
			} }
		catch (Exception ignored) {;}
		return buf.toString();
	}
	/**
	 * Formats a line as "<hdr> Plugin <plugin> - <protocol> Protocol <version> installed."
	 * followed by a newline.
	 */
	private StringBuffer appendBannerLine(StringBuffer buf,String hdr,String plugin,String protocol,String version) {
		return buf.append(hdr).append(" Plugin ").append(plugin).append(
                " - ").append(protocol).append(" Protocol ").append(version).append(
                " installed.").append("\n");
	}
		
    /**
     * Rolls back only when autocommit is off and swallows every failure, including a null-safe
     * skip for no connection.
     */
    private void safeCancel(Connection c) {
        try {
            if (c != null && !c.getAutoCommit()) {
                c.rollback();
            } }
        catch (Exception e) {;} 
    }

    /**
     * Makes sure metadata is loaded, takes a pooled entry, tags it, clears warnings and rolls back
     * any leftover transaction, so the caller starts clean.
     */
    private DBConnectionEntry getCE() {
        maybeUpdateDBMeta();
        try {
            DBConnectionEntry ce = __getCE();
            setCEHolder(ce);
            Connection c = ce.getConnection();
            if (c != null) {
                try { c.clearWarnings(); } 
                catch (SQLException e) {;}
                try { if (!c.getAutoCommit()) c.rollback(); }
                catch (SQLException e) {;}
                // Isolation is applied only for a positive `txISO`; if it fails, the entry is
                // freed before the SQLException is mapped below.
                if (m_jdbc.txISO > 0) {
                    try { c.setTransactionIsolation(m_jdbc.txISO); }
                    catch (SQLException e) { this.freeCE(ce); throw e; }
                }
            }
            return ce; }
        catch (DbException e) { throw new BCRepositoryConnException(e); }
        catch (SQLException e) { throw new BCRepositoryConnException(e); }
        catch (Exception e) { throw new BCObjectModelException(e); }
    }

    /**
     * Null until maybeUpdateDBMeta has run successfully.
     */
    public String getDatabaseProductName() { 
        return m_jdbc == null ? "" : m_jdbc.dbType; 
    }

    @Override
    public void checkRepoVersion() throws RepositoryException {
        String[] j = this.getJdbcInfo();
        BCProductInfo pi = DbDdlUtil.detectBC(j[0], j[1], j[2], j[3]);
    	if (pi == null || OmUtil.sBC == null || OmUtil.sBC.isUnset()) return;
    	if (!OmUtil.sBC.isCompatibleWith(pi))
        try {
            Boolean b = DbDdlUtil.testBC(j[0], j[1], j[2], j[3]);
            if (b != null && b)
                throw new RepositoryAccessException(
                        "Version mismatch",
                        new BCVersionMisMatchException(pi, OmUtil.sBC)); } 
        catch (SQLException e) { throw new RepositoryException(e); }
    }
    
    /**
     * Runs its query only once: after `dbType` is set, later calls return immediately.
     */
    private void maybeUpdateDBMeta() {
        if (m_jdbc.dbType != null) return;
        DBConnectionEntry ce = null;
        try {
            // Uses __getCE directly rather than getCE, because getCE calls this method first and
            // would recurse.
            ce = __getCE(); 
            setCEHolder(ce);
            DatabaseMetaData md;
            if ((md = ce.getConnection().getMetaData()) == null)
                throw new BCObjectModelException("Failed to retrieve Database meta data");
            m_jdbc.version = md.getDatabaseProductVersion();
            m_jdbc.dbType = md.getDatabaseProductName();
            TracerFactory.dft().info(
                "Database service started on " + m_jdbc.dbType +
                ", " + m_jdbc.version); }
        catch (DbException e) { throw new BCRepositoryConnException(e); } 
        catch (SQLException e) { throw new BCRepositoryConnException(e); }
        catch (Exception e) { throw new BCObjectModelException(e); }
        finally { this.freeCE(ce); }
    }

    public static boolean cacheDebug() {
        return s_cacheDbg;
    }

    /**
     * Labels the entry so the pool can report which component holds it.
     */
    private void setCEHolder(DBConnectionEntry ce) {
        if (ce != null) ce.setConnectionHolderName("ConfigurationRepository");
    }

    /**
     * Lazily obtains the pool manager and recreates the pool when it no longer exists, for example
     * after finz released it.
     */
    private DBConnectionEntry __getCE() throws Exception {
        if (m_jdbc.pm == null) m_jdbc.pm = DBConnectionPoolManager.getInstance();
        if (!m_jdbc.pm.connectionPoolExists(m_jdbc.poolID)) {
            m_jdbc.pm.createConnectionPool(
                    m_jdbc.poolID, m_jdbc.url, m_jdbc.driver,
                    m_jdbc.uid, m_jdbc.pwd, m_jdbc.poolSz); }
        return m_jdbc.pm.getConnection(m_jdbc.poolID);
    }

    private Properties props() { return m_props; }
    private String getProperty(String p) { return m_props.getProperty(p); }

    final private static String s_defaultDB = "tibcobc";
    /**
     * Leaves `m_lm` null and `m_jdbc` unpopulated.
     */
    private DbUtil() {;}
    /**
     * Field initialisers run before the constructor body, so merge can write into this holder.
     */
    private JDBCParams m_jdbc = new JDBCParams(); 
    private Properties m_props = new Properties();
    private DbStoreManager m_lm;
}
