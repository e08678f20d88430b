/*
 * Manages named JDBC connection pools through one shared, reference-counted manager instance, and
 * offers static helpers that open and prepare single connections and judge whether a connection
 * has gone bad. Callers take the instance from getInstance, create or update pools by name, borrow
 * and return DBConnectionEntry objects, and call release once for each getInstance call. The pool
 * map, the set of loaded driver class names and the registered driver list all belong to the
 * instance. A driver passed to getInstance is kept in a static field, and every path that resolves
 * a driver uses it before anything else.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.DbAccessFactory;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * This class is a Singleton and controls all database pools
 */

public class DBConnectionPoolManager {

	public static final String ORACLE_DB_NAME_PREFIX = "Oracle";
	public static final String SQLSERVER_DB_NAME_PREFIX = "Microsoft SQL Server";
	public static final String DB2_DB_NAME_PREFIX = "DB2";
	public static final String ACCESS_DB_NAME_PREFIX = "ACCESS";
	public static final String CLOUDSCAPE_DB_NAME_PREFIX = "DBMS:cloudscape";
	public static final String MYSQL_DB_NAME_PREFIX = "MySQL";
	  
	/**
	 * Keys must equal one of the prefix constants exactly; isBadConnection runs no query for a
	 * database type that has no key here.
	 */
	private static final Map<String, String> connectionValidationQueryMap = new HashMap<>();
	/**
	 * Passed to Statement.setQueryTimeout, which JDBC measures in seconds.
	 */
	private static final int CONNECTION_VALIDATION_QUERY_TIMEOUT = 3;  // 3 seconds

	static {
		connectionValidationQueryMap.put(ORACLE_DB_NAME_PREFIX, "SELECT 1 FROM DUAL");
		connectionValidationQueryMap.put(SQLSERVER_DB_NAME_PREFIX, "SELECT 1");
		connectionValidationQueryMap.put(MYSQL_DB_NAME_PREFIX, "SELECT 1");
		connectionValidationQueryMap.put(DB2_DB_NAME_PREFIX, "SELECT 1 FROM SYSIBM.SYSDUMMY1");
	}

	protected static final String ORACLE_MIRANT_DRIVER_URL = "jdbc:tibcosoftwareinc:oracle";
	protected static final String MYSQL_CJ_DRIVER_NAME = "com.mysql.cj.jdbc.Driver";
	private static DBConnectionPoolManager instance;
	/**
	 * When set, this driver replaces the class-name and URL lookups in createConnection,
	 * getDriverByUrl, getDriverByClass and loadDriver.
	 */
	private static Driver driverInstance=null;
	/**
	 * Raised by each getInstance call and lowered by release, which frees resources only when the
	 * count reaches zero.
	 */
	private static int referenceCount;
	/**
	 * Holds the driver objects that loadDriver registered, so release can deregister them.
	 */
	private Vector drivers = new Vector();
	/**
	 * Maps pool name to DBConnectionPool; Hashtable rejects null keys, which is why several
	 * methods check the name for null first.
	 */
	private Hashtable connectPool = new Hashtable();
	/**
	 * Class names of drivers already registered, so loading the same class twice does nothing.
	 */
	private HashSet loadedDrivers=new HashSet();

	protected static final int defaultMaxConnections = 16;
	private static final String PROP_MAX_CONNECTIONS = "bc.log.poolSize";
	/**
	 * Parameter types used to find unlock(String) by reflection on a branded connection.
	 */
	private static Class[] connectionArgTypes = new Class[] { String.class } ;
	private static Object[] connectionArgs 	= new Object[] { "<DRIVER_UNLOCK_KEY>" } ;

	protected static final int DEFAULT_DB_CONNECTION_MAX_RETRY = 1;
	protected static final int DEFAULT_DB_SLEEP_INTERVAL_BETWEEN_CONNECTION_RETRY = 1000; //MilliSeconds


	/**
	 * Opens one connection outside any pool: it loads the driver class only when a name is given
	 * and no driver was injected, connects, unlocks a branded connection if needed, then tries to
	 * lower the isolation level. With a null user it calls DriverManager.getConnection(url) with
	 * no credentials; otherwise safeGetConn builds the properties.
	 */
	public static Connection createConnection(String driver,String url,String user,String password) throws Exception{
		Class driverClazz=null;
		Connection con=null;
		try {		
			if (driver != null && driverInstance==null)
				driverClazz=Class.forName(driver);

		} catch (Exception ex) {
			throw new B2BException("Cannot load jdbc driver ", ex);
		}

		if (user == null) {
			con = DriverManager.getConnection(url);
		} else {
			con = safeGetConn(driverClazz,driver,url, user, password);
		}

		// now test to see if it a TIBCO-Mirant branded driver, if so, unlock
		try {
			// check to see if the expected base class is available
			Class connectionClass = con.getClass();
			Class expectedBase = null;
			try {
				// A missing base class is a normal case here: expectedBase stays null and the
				// unlock step is skipped.
				expectedBase = Class.forName("com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection") ;
			} catch(ClassNotFoundException cnfe) {
				// base class not available, not a branded driver
			}
			// Only a connection whose class derives from the extension base class has unlock
			// called; a false result, like any reflection error, comes out as an Exception that
			// carries the original text.
			if ((expectedBase != null) && expectedBase.isAssignableFrom (connectionClass)) {			
				// yes it is. try to unlock
				Method m = connectionClass.getMethod("unlock", connectionArgTypes) ;
				boolean unlocked = ((Boolean) m.invoke (con, connectionArgs)).booleanValue() ;
				if (unlocked == false) {
					// unlock operation failed
					throw new Exception("Fail to unlock TIBCO-branded JDBC driver");
				}	
			}
		} catch(Exception e) {
			throw new Exception("While unlocking TIBCO-branded JDBC driver: " + e);
		}

		// set transaction isolation level
		int old = con.getTransactionIsolation();
		// If the driver rejects READ_UNCOMMITTED, the level read just before is restored, so the
		// connection keeps working at its default level.
		try {
			con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
		}
		catch (Exception e) {
			// ignore
			con.setTransactionIsolation(old);
		}
		return con;
	}

	/**
	 * Resolves the driver from the URL (or the injected one) and connects with a Properties object
	 * holding user, password and any driver-specific keys. A SQLException becomes a B2BException
	 * carrying only its text.
	 */
	private static Connection safeGetConn(Class driverClazz,String driver,
			String url,String user,String password) 
	throws B2BException
	{
		try{
			Driver d=getDriverByUrl(url);
			Properties props=new Properties();
			if (d == null) 
				throw new B2BException("Cannot locate jdbc driver from url: "+url);

			if (user!=null) {
				props.put("user", user);
				props.put("password", password);
				populateDriverSpecificProperties(url,driver,props);
			}

			return d.connect(url, props);
		}catch(SQLException e){
			TracerFactory.getTracer().debug("Error connecting to db : " + url);
			throw new B2BException("Cannot get db connection : "+e);
		}
	}

	private static Driver getDriverByUrl(String url) throws SQLException {
		// An injected driver wins even if it would not accept this URL.
		return (driverInstance==null?DriverManager.getDriver(url):driverInstance);
	}

	private static Driver getDriverByClass(String clazz) throws Exception {
		if (driverInstance != null) {
			return driverInstance;
		}
		if (clazz == null) {
			throw new ClassNotFoundException("Unspecified database driver class");
		}
		// Builds a new driver by reflection; a null name fails early with ClassNotFoundException,
		// which loadDriver wraps.
		return (Driver)Class.forName(clazz).newInstance();
	}
	
	/**
	 * Adds extra connection properties by URL prefix and driver class name; both checks are
	 * independent, so both sets can be added.
	 */
	private static void populateDriverSpecificProperties(String url, String driver,
			Properties prop) {
		if (url.startsWith(ORACLE_MIRANT_DRIVER_URL)) {
			prop.put("FetchTSWTZasTimestamp", "true");
		}
		
		if (MYSQL_CJ_DRIVER_NAME.equals(driver)) {
			// treat a null database name as the current database
			prop.put("nullDatabaseMeansCurrent", "true");
		}
	}

	public static synchronized DBConnectionPoolManager getInstance() {
		return getInstance(null);
	}

	/**
	 * The first call builds the instance with the given driver, even a null one; later calls with
	 * a non-null driver replace the shared driver for all pools. Each call, with or without a
	 * driver, needs a matching release.
	 */
	public static synchronized DBConnectionPoolManager getInstance(Driver driver) {
		if (instance == null) {
			instance = new DBConnectionPoolManager(driver);
		} else if (driver!=null){
			driverInstance=driver;
		}
		referenceCount++;
		return instance;
	}

	private DBConnectionPoolManager() {
	}

	private DBConnectionPoolManager(Driver driver) {
		driverInstance=driver;
	}

	/**
	 * Registers a driver with DriverManager once per class name. With a null name and an injected
	 * driver, the injected driver's class name becomes the key, so the same driver is not
	 * registered twice.
	 */
	private synchronized void loadDriver(String driverClassName) throws Exception 
	{
		try 
		{
			if (driverClassName == null && driverInstance != null) driverClassName=driverInstance.getClass().getName();
			// Check if driver is already loaded
			if (loadedDrivers.contains(driverClassName)) return;

			Driver driver = getDriverByClass(driverClassName);
			DriverManager.registerDriver(driver);
			drivers.addElement(driver);

			// Add the driverClassNAme to the list of known drivers
			loadedDrivers.add(driverClassName);
		} 
		catch (Exception e) 
		{
			throw new B2BException("Error loading database driver ("+driverClassName+").",e);		
		}
	}

	public boolean connectionPoolExists(String poolName)
	{	
		if (null != connectPool.get(poolName)) 
			return true;
		return false;
	}

	/**
	 * Reads the pool's configured maximum from the JDBC map; a missing entry, a wrong type or any
	 * other error gives -1. For example a pool absent from the map gets mc = -1, then the default
	 * of 16.
	 */
	public synchronized void createConnectionPool(String poolName, String dbUrl, String dbDriverClass, String username, 
			String password) throws Exception
	{	
		int mc=-1;
		try{
			mc=((IJdbcInfo)DbAccessFactory.getJdbcMap().get(poolName)).getMaxConnections();
		}
		catch(Exception e)
		{
			mc=-1;
		}
		if (mc<=0) mc=defaultMaxConnections;		
		createConnectionPool(poolName,dbUrl,dbDriverClass,username
				,password,mc);
	}

	/**
	 * For an existing pool it updates the connection details in place and sets the new maximum,
	 * while retry count and sleep interval are only used when a new pool is built. Only zero
	 * triggers those two defaults; for example a configured retry of 0 becomes 1 and an interval
	 * of 0 becomes 1000 ms.
	 */
	public synchronized void createConnectionPool(String poolName, String dbUrl, String dbDriverClass, String username, 
			String password, int maxConns) throws Exception
	{				
		DBConnectionPool cur = (DBConnectionPool) connectPool.get(poolName);

		// Fall back to defaults for unset values
		if (maxConns <= 0) maxConns = defaultMaxConnections;
		int maxRetry = DbAccessFactory.getDBConnectionMaxRetry();
		if ( maxRetry == 0 ) maxRetry = DEFAULT_DB_CONNECTION_MAX_RETRY;
		int sleepInterval = DbAccessFactory.getDBConnectionRetrySleepInterval();
		if ( sleepInterval == 0 ) sleepInterval = DEFAULT_DB_SLEEP_INTERVAL_BETWEEN_CONNECTION_RETRY;

		if (cur != null) 
		{
			updateConnectionPool(poolName, dbUrl, dbDriverClass, username, password);
			cur = (DBConnectionPool) connectPool.get(poolName);			 
			cur.setMaxConn(maxConns);
			TracerFactory.getTracer().debug("DB connection  pool for " + poolName+ " updated: " + cur.toString());
		}
		else 
		{
			DBConnectionPool pool = new DBConnectionPool(poolName,dbUrl,username,password,maxConns, maxRetry, sleepInterval);
			// The pool is stored only after its driver loads, so a failing driver leaves no pool
			// behind under this name.
			loadDriver(dbDriverClass); 
			connectPool.put(poolName, pool);

			TracerFactory.getTracer().debug("DB connection pool for " + poolName+ " created: " + pool.toString());
		}
	}

	/**
	 * Compares URL, user and password only; the driver class is not checked, and the stored values
	 * must be non-null because equals is called on them.
	 */
	public boolean compareConnectionParams(String poolName, String dbUrl, String dbDriverClass, String username, 
			String password)
	{
		DBConnectionPool pool = (DBConnectionPool) connectPool.get(poolName);
		if (pool == null) return false;

		if (pool.getJDBCUrl().equals(dbUrl) &&
				pool.getUsername().equals(username) &&
				pool.getPassword().equals(password))
			return true;
		else 
			return false;

	}

	public synchronized void updateConnectionPoolSize(String poolName, int maxConn) throws Exception
	{
		DBConnectionPool pool = (DBConnectionPool)connectPool.get(poolName);
		if (pool==null)
		{
			throw new Exception("Database connection pool " + poolName + " does not exists");
		}
		pool.setMaxConn(maxConn);
	}


	/**
	 * A missing pool is created through the five-argument createConnectionPool, which then takes
	 * its new-pool branch; an existing one keeps its object and only has its driver loaded and
	 * parameters updated.
	 */
	public synchronized void updateConnectionPool(String poolName, String dbUrl, String dbDriverClass, String username, 
			String password) throws Exception
	{	
		DBConnectionPool pool = (DBConnectionPool) connectPool.get(poolName);
		if (null == pool) 
		{
			createConnectionPool(poolName, dbUrl, dbDriverClass, username,  password);
			return;
		}

		loadDriver(dbDriverClass);
		pool.updateConnectionParameters(dbUrl, username, password);		
	}



	/** Instead of getting each pool with the keys and invalidating them
	 * This does the stuff in one synchronized call
	 * @param pool
	 */
	public synchronized boolean invalidatePool(String pool, String d,
			String u,String id,
			String pwd,int mc) {		
		// The recreate call below shows that d is passed as the driver class and u as the URL.
		DBConnectionPool p = (pool == null)?null:(DBConnectionPool)connectPool.get(pool);
		boolean changed=false;

		if ( p != null) {
			// Only when the pool reports a change is it removed, released and rebuilt under the
			// same name; a rebuild failure is printed and the name stays unregistered, yet true is
			// still returned.
			if ( p.invalidate(d,u,id,pwd,mc) ) {
				changed=true;
				connectPool.remove(pool);
				p.release();
				try {
					createConnectionPool(pool,u,d,id,pwd,mc);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return changed;
	}

	/**
	 * Unlike the overload above, the pool stays registered; only its connections are invalidated.
	 */
	public synchronized void invalidatePool(String pool) {		
		DBConnectionPool p = (pool == null)?null:(DBConnectionPool)connectPool.get(pool);
		if ( p != null) {
			p.invalidate();
		}
	}

	public DBConnectionEntry getConnection(String connectionPoolName) throws Exception
	{
		DBConnectionPool pool = (DBConnectionPool)connectPool.get(connectionPoolName);
		if (null == pool)
		{
			throw new Exception("Database connection pool " + connectionPoolName + " does not exists");			
		}
		return pool.getConnection();
	}

	public DBConnectionEntry getConnection(String connectionPoolName, long time) throws Exception
	{
		DBConnectionPool pool = (DBConnectionPool)connectPool.get(connectionPoolName);
		if (null == pool)
		{			
			throw new Exception("Database connection pool " + connectionPoolName + " does not exists");			
		}
		return pool.getConnection(time);
	}

	/**
	 * Not synchronized; it relies on Hashtable.get being synchronized on its own, and does nothing
	 * if the pool was already dropped.
	 */
	public void freeConnection(DBConnectionEntry connectionEntry)
	{
		if (null == connectionEntry) return;
		String connectionPoolName = connectionEntry.getConnectionPoolName();
		DBConnectionPool pool = (DBConnectionPool)connectPool.get(connectionPoolName);
		if (pool != null)
		{
			pool.freeConnection(connectionEntry);
		}
	}

	/**
	 * Hands the entry back as bad and then invalidates every connection in that pool, since any
	 * failure here is treated as a possible broken link.
	 */
	public synchronized void freeBadConnection(DBConnectionEntry connectionEntry)
	{		
		if (null == connectionEntry) return;
		String connectionPoolName = connectionEntry.getConnectionPoolName();
		BCTrace mTrace = TracerFactory.getTracer();
		mTrace.trace(BCTraceLevel.DEBUG,"Database Connection pool: Freeing bad connections from connection pool " +connectionPoolName);
		DBConnectionPool pool = (DBConnectionPool)connectPool.get(connectionPoolName);
		if (pool != null)
		{
			pool.freeBadConnection(connectionEntry);

			//Assume if we got here there was an exception, remove 
			//all connections from the pool, for any type of exception
			pool.invalidate();
		}
	}

	public synchronized void releasePool(String poolName) {
		// The null check avoids Hashtable.remove throwing on a null key.
		DBConnectionPool pool = (DBConnectionPool)((poolName == null)?null:connectPool.remove(poolName));
		if (pool != null) {
			pool.release();
		}
	}

	/**
	 * Releases and forgets every pool but leaves drivers registered and the reference count
	 * unchanged.
	 */
	public synchronized void dropAllPools()
	{
		Enumeration allPools = connectPool.elements();
		while (allPools.hasMoreElements()) 
		{
			DBConnectionPool pool = (DBConnectionPool) allPools.nextElement();			
			pool.release();
		}
		// Forget all released pools
		connectPool.clear();
	}
	
	/**
	 * With two getInstance calls the count is 2: the first release makes it 1 and returns, the
	 * second makes it 0 and frees pools, deregisters drivers and clears all three collections. The
	 * instance object itself is kept, so a later getInstance reuses it empty.
	 */
	public synchronized void release() {
		// Release connection pool if there are no references
		if (--referenceCount != 0) return;
		Enumeration allPools = connectPool.elements();
		while (allPools.hasMoreElements()) 
		{
			DBConnectionPool pool = (DBConnectionPool) allPools.nextElement();			
			pool.release();
		}

		Enumeration allDrivers = drivers.elements();
		while (allDrivers.hasMoreElements()) 
		{
			Driver driver = (Driver) allDrivers.nextElement();
			try {
				DriverManager.deregisterDriver(driver);
			} catch (SQLException e) 
			{
			}
		}
		drivers.clear();
		loadedDrivers.clear();
		connectPool.clear();
	}

	/**
	 * Classes an exception as a lost connection by SQL state first, then by message text. A state
	 * starting with 08, the SQL connection-exception class, such as 08006, returns true; a state
	 * such as 23505 falls through to the case-sensitive message checks, which also apply to
	 * exceptions that are not SQLExceptions.
	 */
	public static boolean isBadConnection(Exception e)
	{

		String sqlState=null;
		if (e instanceof SQLException) {
			sqlState=((SQLException)e).getSQLState();
			if((sqlState != null && sqlState.startsWith("08"))||
					("57P01".equals(sqlState))||//SQL state codes for PostgreSql
					("57P02".equals(sqlState))||
					("57P03".equals(sqlState))||
					("01002".equals(sqlState))||
					("JZ0C0".equals(sqlState))|| //Sybase 
					("JZ0C1".equals(sqlState))) //Sybase
			//Connection error Otherwise some other error
				return true;
	
		}
		
		String message=e.getMessage();
		if (null !=message)
		{
			if(message.indexOf("reset by peer")!=-1 ||
					message.indexOf("aborted by peer")!=-1 ||
					message.indexOf("not logged on")!=-1 ||
					message.indexOf("socket write error")!=-1 ||
					message.indexOf("communication error")!=-1 ||
					message.indexOf("Error creating connection")!=-1 ||
					message.indexOf("Connection refused")!=-1 ||
					message.indexOf("connection abort")!=-1)
			{
				return true;
			}
			if(message.indexOf("Broken pipe")!=-1)
				return true;
		}
		return false;
	}
	
	/**
	 * Runs the validation query for dbType with a three-second timeout; any exception counts as
	 * bad and success counts as good. The logged duration is in nanoseconds, and the result set
	 * and statement are closed whether or not the query succeeds.
	 */
	public static boolean isBadConnection (String dbType, Connection conn)
	{
		Statement stmt = null;
		ResultSet rs = null;
		long startTime = 0;
		long endTime = 0;
		long duration = 0;
		
		try {
			// Without a validation query for the dbType the connection is assumed good
			if (connectionValidationQueryMap.containsKey(dbType)) {
				String sqlStmt = connectionValidationQueryMap.get(dbType);

				startTime = System.nanoTime();
				stmt = conn.createStatement();
				stmt.setQueryTimeout(CONNECTION_VALIDATION_QUERY_TIMEOUT);
				rs = stmt.executeQuery(sqlStmt);
				endTime = System.nanoTime();
				duration = endTime - startTime;
				TracerFactory.getTracer().debug(String.format(">>> DBConnectionPoolManager::isBadConnection took %d", duration));
			}
		}
		catch (Exception ex)
		{
			// If exception happened, we will assume this connection is a bad one.
			TracerFactory.getTracer().error("Exception happen when execute SQL to check bad connection, message : " + ex.getMessage());
			TracerFactory.getTracer().error(ex);
			
			endTime = System.nanoTime();
			duration = endTime - startTime;
			TracerFactory.getTracer().debug(String.format(">>> DBConnectionPoolManager::isBadConnection EXCEPTION took %d", duration));
			return true;
		}
		finally {
			if (rs != null)   { try { rs.close(); } catch (Exception ex) { } }
			if (stmt != null) { try { stmt.close(); } catch (Exception ex) { } }
		}

		return false;
	}
	
	public static void displayStatus()
	{
		BCTrace mTrace = TracerFactory.getTracer();
		mTrace.trace(BCTraceLevel.DEBUG," \n\n\n\n" + "Database Connection pool status"+"\n" + getConnectionUsageStatus()  
					+"\n\n" + "Database Connection pool status" + "  COMPLETE" + "\n\n\n");
	}
	
	/**
	 * Takes the instance, which raises the reference count, and calls release at the end to lower
	 * it again. An error while walking the map is ignored, so the text built so far is returned.
	 */
	public static String getConnectionUsageStatus()
	{
		DBConnectionPoolManager cm=DBConnectionPoolManager.getInstance();
		StringBuffer buf = new StringBuffer(512);
		try {
			Enumeration en = cm.connectPool.keys();
			while(en.hasMoreElements()) {
				String n=(String) en.nextElement();
				DBConnectionPool cp=(DBConnectionPool) cm.connectPool.get(n);
				if(cp != null)
					buf.append("\n").append(cp.getConnectionUsageStatus());
			}
		} catch(Exception e){
			// Return if look into the table is having concurrent updates
			// can Ignore this
		}
		cm.release();

		return buf.toString();
	}
}
