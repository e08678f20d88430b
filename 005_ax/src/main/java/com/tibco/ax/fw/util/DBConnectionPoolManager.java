/*
 * Keeps a reference-counted singleton that maps pool names to DBConnectionPool objects and
 * registers the JDBC drivers those pools need. Callers get the manager with getInstance, create or
 * update named pools, borrow and return DBConnectionEntry objects through them, and call release
 * once per getInstance; only the last release closes all pools and deregisters the drivers. A
 * Driver passed to getInstance is held statically and, when set, is used instead of driver class
 * names and URL lookup. The static createConnection opens one connection outside any pool, unlocks
 * it when it belongs to an optional extension class, and asks for read-uncommitted isolation.
 * Static helpers decide from an exception or a probe query whether a connection is broken.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.DbAccessFactory;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class DBConnectionPoolManager {

  // Common Database name prefixes
  //
  public static final String ORACLE_DB_NAME_PREFIX = "Oracle";
  public static final String SQLSERVER_DB_NAME_PREFIX = "Microsoft SQL Server";
  public static final String DB2_DB_NAME_PREFIX = "DB2";
  public static final String ACCESS_DB_NAME_PREFIX = "ACCESS";
  public static final String CLOUDSCAPE_DB_NAME_PREFIX = "DBMS:cloudscape";
  public static final String MYSQL_DB_NAME_PREFIX = "MySQL";

  // URL prefix of the branded Oracle driver that needs extra properties

  protected static final String ORACLE_MIRANT_DRIVER = "jdbc:tibcosoftwareinc:oracle";

  /**
   * Created on the first getInstance call and never reset, so later calls share it.
   */
  private static DBConnectionPoolManager instance; // The single instance

  // Driver instance supplied by the caller, if any
  //
  private static Driver driverInstance = null;

  /**
   * Incremented by every getInstance call and decremented by release; teardown happens only when
   * it returns to zero.
   */
  private static int referenceCount = 0; // reference counting

  /**
   * Drivers this manager registered with DriverManager, kept so release can deregister exactly
   * these.
   */
  private Vector drivers = new Vector(); // list of registered drivers

  /**
   * Pool name to DBConnectionPool; Hashtable methods are synchronized, so the unsynchronized
   * lookups below still see a consistent map.
   */
  private Hashtable connectPool = new Hashtable();

  // set of loaded driver classes which had been loaded and registered with
  // deriverMananger
  // This is used to control double loading a driver class.
  private HashSet loadedDrivers = new HashSet();

  protected static final int defaultMaxConnections = 16;
  private static final String PROP_MAX_CONNECTIONS = "bc.log.poolSize";

  /**
   * Parameter types and the fixed argument for the reflective unlock(String) call in
   * createConnection.
   */
  private static Class[] connectionArgTypes = new Class[] { String.class };
  private static Object[] connectionArgs = new Object[] { "DRIVER_UNLOCK_KEY_PLACEHOLDER" };

  protected static final int DEFAULT_DB_CONNECTION_MAX_RETRY = 1;
  protected static final int DEFAULT_DB_SLEEP_INTERVAL_BETWEEN_CONNECTION_RETRY = 1000;

  public static Connection createConnection(String driver, String url,
      String user, String password) throws Exception {
    Class driverClazz = null;
    Connection con = null;

    try {
      // An injected driver instance makes class loading unnecessary; loading the class runs its
      // static initializer, which by JDBC convention registers it with DriverManager.
      if (driver != null && driverInstance == null) {
        driverClazz = Class.forName(driver);
      }
    } catch (Exception ex) {
      throw new B2BException("Cannot load jdbc driver ", ex);
    }

    // Without a user name DriverManager chooses the driver; with one, the injected or URL-matched
    // driver is called directly.
    if (user == null) {
      con = DriverManager.getConnection(url);
    } else {
      con = safeGetConn(driverClazz, driver, url, user, password);
    }

    try {
      // Connections of the embedded DataDirect driver are locked and
      // have to be unlocked before use.

      Class connectionClass = con.getClass();
      Class expectedBase = null;
      // The extension class is optional, so a failed lookup leaves expectedBase null and the
      // unlock step is skipped.
      try {

        expectedBase = Class
            .forName("com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection");

      } catch (ClassNotFoundException ce) {
        // do not care. Expected behavior when ExtEmbeddedConnection
        // is not in Class path
      }
      if (expectedBase != null
          && expectedBase.isAssignableFrom(connectionClass)) {
        // unlock it
        Method m = connectionClass.getMethod("unlock", connectionArgTypes);
        boolean unlocked = ((Boolean) m.invoke(con, connectionArgs))
            .booleanValue();
        // A false result from unlock and any reflection failure both reach the catch below, which
        // closes the connection so it is not leaked.
        if (!unlocked) {
          // failed to unlock it -- throw exception
          throw new Exception("Fail to unlock TIBCO-branded JDBC driver");
        }
      }
    } catch (Exception e) {
      try {
        con.close();
      } catch (Exception closeEx) {
      }
      throw new Exception("While unlocking TIBCO-branded JDBC driver: " + e);
    }

    int old = con.getTransactionIsolation();
    // If the driver rejects read-uncommitted, the previous level is set again so the connection is
    // still returned.
    try {
      con.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
    } catch (Exception e) {
      con.setTransactionIsolation(old);
    }
    return con;
  }

  private static Connection safeGetConn(Class driverClazz, String driver,
      String url, String user, String password) throws B2BException {
    try {
      // A null result means neither an injected driver nor a DriverManager match exists; that
      // B2BException is not caught by the SQLException handler and reaches the caller unchanged.
      Driver d = getDriverByUrl(url);
      Properties props = new Properties();

      if (d == null)
        throw new B2BException("Cannot locate jdbc driver from url: " + url);
      // Credentials go in the Properties object, the form Driver.connect expects, together with
      // any driver-specific extras for this URL.
      if (user != null) {
        props.put("user", user);
        props.put("password", password);
        populateDriverSpecificProperties(url, props);
      }
      return d.connect(url, props);
    } catch (SQLException e) {
      throw new B2BException("Cannot get db connection for url: " + url, e);
    }
  }

  private static Driver getDriverByUrl(String url) throws SQLException {
    return driverInstance != null ? driverInstance : DriverManager
        .getDriver(url);
  }

  /**
   * An injected driver always wins; otherwise the class is instantiated by reflection, and a null
   * name fails with ClassNotFoundException.
   */
  private static Driver getDriverByClass(String clazz) throws Exception {
    if (driverInstance != null)
      return driverInstance;
    if (clazz == null)
      throw new ClassNotFoundException("Unspecified database driver class");
    return (Driver) Class.forName(clazz).newInstance();
  }

  private static void populateDriverSpecificProperties(String url,
      Properties prop) {
    // Any URL without this prefix leaves the properties unchanged.
    if (url.startsWith(ORACLE_MIRANT_DRIVER)) {
      prop.put("FetchTSWTZasTimestamp", "true");
    }
  }

  public static synchronized DBConnectionPoolManager getInstance() {
    return getInstance(null);
  }

  /**
   * A non-null driver on a later call replaces the shared driver for all later connections and
   * loads; the count rises on every call, including the first.
   */
  public static synchronized DBConnectionPoolManager getInstance(Driver driver) {
    if (instance == null)
      instance = new DBConnectionPoolManager(driver);
    else if (driver != null)
      driverInstance = driver;

    referenceCount++;

    return instance;
  }

  private DBConnectionPoolManager() { // The constructor is hidden so only
    // getInstance works.
  }

  private DBConnectionPoolManager(Driver driver) {
    driverInstance = driver;
  }

  private synchronized void loadDriver(String driverClassName) throws Exception {
    try {
      // With no class name, the injected driver's class name becomes the key, so it is registered
      // at most once.
      if (driverClassName == null && driverInstance != null) {
        driverClassName = driverInstance.getClass().getName();
      }

      if (loadedDrivers.contains(driverClassName))
        return; // already loaded

      // Any failure here or during registration is wrapped in a B2BException naming the class, and
      // nothing is recorded as loaded.
      Driver driver = getDriverByClass(driverClassName);

      DriverManager.registerDriver(driver);

      drivers.addElement(driver);
      loadedDrivers.add(driverClassName);
    } catch (Exception e) {
      throw new B2BException("Error loading database driver ("
          + driverClassName + ").", e);
    }
  }

  public boolean connectionPoolExists(String poolName) {
    if (null != connectPool.get(poolName))
      return true;

    return false;
  }

  public synchronized void createConnectionPool(String poolName, String dbUrl,
      String dbDriverClass, String username, String password) throws Exception {
    int mc = -1;
    try {
      // Any failure, such as no map entry for the name or a null entry, falls back to -1; -1 and 0
      // both become the default of 16.
      mc = ((IJdbcInfo) DbAccessFactory.getJdbcMap().get(poolName))
          .getMaxConnections();
    } catch (Exception e) {
      mc = -1;
    }
    if (mc <= 0) {
      mc = defaultMaxConnections;
    }
    createConnectionPool(poolName, dbUrl, dbDriverClass, username, password,
        mc);
  }

  public synchronized void createConnectionPool(String poolName, String dbUrl,
      String dbDriverClass, String username, String password, int maxConns)
      throws Exception {
    DBConnectionPool cur = null;
    cur = (DBConnectionPool) connectPool.get(poolName);
    if (maxConns <= 0) {
      maxConns = defaultMaxConnections;
    }
    // A configured value of 0 means unset; for example a retry count of 0 becomes 1 and a sleep
    // interval of 0 becomes 1000.
    int maxRetry = DbAccessFactory.getDBConnectionMaxRetry();
    if (maxRetry == 0) {
      maxRetry = DEFAULT_DB_CONNECTION_MAX_RETRY;
    }
    int sleepInterval = DbAccessFactory.getDBConnectionRetrySleepInterval();
    if (sleepInterval == 0) {
      sleepInterval = DEFAULT_DB_SLEEP_INTERVAL_BETWEEN_CONNECTION_RETRY;
    }
    // For an existing pool only the connection parameters and the maximum change; the retry
    // settings apply only to newly built pools.
    if (cur != null) {

      // updateConnectionPool calls back into create only when the pool is missing, and here it
      // exists, so the two methods do not loop.
      updateConnectionPool(poolName, dbUrl, dbDriverClass, username, password);

      cur = (DBConnectionPool) connectPool.get(poolName);
      cur.setMaxConn(maxConns);
      TracerFactory.getTracer().debug(
          "DB connection  pool for " + poolName + " updated: "
              + cur.toString());
    } else {
      // The pool is built before the driver loads, but it is stored only after loadDriver
      // succeeds, so a driver failure leaves no entry.
      DBConnectionPool pool = new DBConnectionPool(poolName, dbUrl, username,
          password, maxConns, maxRetry, sleepInterval);
      loadDriver(dbDriverClass);
      connectPool.put(poolName, pool);
      TracerFactory.getTracer().debug(
          "DB connection pool for " + poolName + " created: "
              + pool.toString());
    }
  }

  public boolean compareConnectionParams(String poolName, String dbUrl,
      String dbDriverClass, String username, String password) {
    DBConnectionPool pool = (DBConnectionPool) connectPool.get(poolName);
    if (pool == null)
      return false;

    // The driver class is not part of the comparison; only URL, user name and password must match.
    if (pool.getJDBCUrl().equals(dbUrl)
        && pool.getUsername().equals(username)
        && pool.getPassword().equals(password))
      return true;
    else
      return false;
  }

  public synchronized void updateConnectionPoolSize(String poolName, int maxConn)
      throws Exception {
    DBConnectionPool pool = (DBConnectionPool) connectPool.get(poolName);

    if (pool == null)
      throw new Exception("Database connection pool " + poolName
          + " does not exists");

    // The value is passed through unchanged, without the default substitution createConnectionPool
    // applies to values of zero or less.
    pool.setMaxConn(maxConn);
  }

  public synchronized void updateConnectionPool(String poolName, String dbUrl,
      String dbDriverClass, String username, String password) throws Exception {
    DBConnectionPool pool = (DBConnectionPool) connectPool.get(poolName);
    if (null == pool) {
      createConnectionPool(poolName, dbUrl, dbDriverClass, username, password);
      return;
    }
    // The driver is loaded before the parameters change so the new URL already has a registered
    // driver.
    loadDriver(dbDriverClass);
    pool.updateConnectionParameters(dbUrl, username, password);
  }

  public synchronized boolean invalidatePool(String pool, String d, String u,
      String id, String pwd, int mc) {
    DBConnectionPool p = (pool == null) ? null
        : (DBConnectionPool) connectPool.get(pool);
    boolean changed = false;
    if (p != null) {
      // Only when the pool reports a change is it removed, closed and rebuilt; u is passed on as
      // the URL and d as the driver class.
      if (p.invalidate(d, u, id, pwd, mc)) {
        changed = true;
        connectPool.remove(pool);
        // to close all the connections within the pool
        p.release();
        try {
          // A failed rebuild is printed and leaves no pool under this name, while the method still
          // returns true.
          createConnectionPool(pool, u, d, id, pwd, mc);
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    return changed;
  }

  public synchronized void invalidatePool(String pool) {
    DBConnectionPool p = (pool == null) ? null
        : (DBConnectionPool) connectPool.get(pool);

    if (p != null) {
      // Unlike the six-argument form, the pool stays registered and keeps its settings.
      p.invalidate();
    }
  }

  public DBConnectionEntry getConnection(String connectionPoolName)
      throws Exception {
    // Not synchronized; an unknown name raises an Exception instead of returning null.
    DBConnectionPool pool = (DBConnectionPool) connectPool
        .get(connectionPoolName);

    if (null == pool) {
      throw new Exception("Database connection pool " + connectionPoolName
          + " does not exists");
    }
    return pool.getConnection();
  }

  public DBConnectionEntry getConnection(String connectionPoolName, long time)
      throws Exception {
    DBConnectionPool pool = (DBConnectionPool) connectPool
        .get(connectionPoolName);
    if (null == pool) {
      throw new Exception("Database connection pool " + connectionPoolName
          + " does not exists");
    }
    // The time value is passed to the pool unchanged.
    return pool.getConnection(time);
  }

  public void freeConnection(DBConnectionEntry connectionEntry) {
    if (null == connectionEntry)
      return;

    String connectionPoolName = connectionEntry.getConnectionPoolName();
    DBConnectionPool pool = (DBConnectionPool) connectPool
        .get(connectionPoolName);
    // An entry whose pool has already been released or removed is silently dropped.
    if (pool != null)
      pool.freeConnection(connectionEntry);
  }

  public synchronized void freeBadConnection(DBConnectionEntry connectionEntry) {
    if (null == connectionEntry)
      return;

    String connectionPoolName = connectionEntry.getConnectionPoolName();

    BCTrace mTrace = TracerFactory.getTracer();
    mTrace
        .trace(
            BCTraceLevel.DEBUG,
            "Database Connection pool: Freeing bad connections from connection pool "
                + connectionPoolName);

    DBConnectionPool pool = (DBConnectionPool) connectPool
        .get(connectionPoolName);
    if (pool != null) {
      // The entry is handed back first, then the whole pool is invalidated, because one bad
      // connection is treated as a sign the others may be broken too.
      pool.freeBadConnection(connectionEntry);
      pool.invalidate();
    }
  }

  public synchronized void releasePool(String poolName) {
    // The pool is removed before it is closed, so later getConnection calls for this name fail at
    // once.
    DBConnectionPool pool = (poolName == null) ? null
        : (DBConnectionPool) connectPool.remove(poolName);
    if (pool != null) {
      pool.release();
    }
  }

  /**
   * Unlike release, this leaves the reference count and registered drivers untouched.
   */
  public synchronized void dropAllPools() {
    Enumeration allPools = connectPool.elements();
    while (allPools.hasMoreElements()) {
      DBConnectionPool pool = (DBConnectionPool) allPools.nextElement();
      pool.release();
    }
    connectPool.clear();
  }

  public synchronized void release() {
    // decrement the reference count, do nothing if it is not 0
    if (--referenceCount != 0)
      return;

    // Close connection pools
    //
    Enumeration allPools = connectPool.elements();
    while (allPools.hasMoreElements()) {
      DBConnectionPool pool = (DBConnectionPool) allPools.nextElement();
      pool.release();
    }

    // Deregister drivers
    //
    Enumeration allDrivers = drivers.elements();
    while (allDrivers.hasMoreElements()) {
      Driver driver = (Driver) allDrivers.nextElement();
      try {
        DriverManager.deregisterDriver(driver);
      } catch (SQLException e) {
        // Ignore these exceptions
      }
    }
    // Clearing loadedDrivers lets a later loadDriver register the same classes again.
    drivers.clear();
    loadedDrivers.clear();
    connectPool.clear();
  }

  /**
   * Used to determine if the given exception is a bad connection exception
   */
  public static boolean isBadConnection(Exception e) {
    String sqlState = null;
    if (e instanceof SQLException) {
      sqlState = ((SQLException) e).getSQLState();
      // These two SQLSTATE codes belong to class 08, the connection-exception class.
      if ("08S01".equals(sqlState) || "08003".equals(sqlState))
        return true;
    }
    // A null message skips the text checks and the exception counts as not a connection failure.
    String message = e.getMessage();
    if (null != message) {
      if (message.indexOf("reset by peer") != -1
          || message.indexOf("aborted by peer") != -1
          || message.indexOf("not logged on") != -1
          || message.indexOf("socket write error") != -1
          || message.indexOf("communication error") != -1
          || message.indexOf("Error creating connection") != -1
          || message.indexOf("Connection refused") != -1
          || message.indexOf("connection abort") != -1)
        return true;

      if (message.indexOf("Broken pipe") != -1)
        return true;
    }
    return false;
  }

  /**
   * Use to test if a given connection is still connected to the database
   */
  public static boolean isBadConnection(String dbType, Connection conn) {
    Statement stmt = null;
    try {
      String sqlStmt = null;
      // A null dbType throws inside the try and so reports the connection as bad.
      if (dbType.startsWith(ORACLE_DB_NAME_PREFIX)) {
        sqlStmt = "select count(*) from user_tables";
      } else if (dbType.startsWith(SQLSERVER_DB_NAME_PREFIX)) {
        sqlStmt = "select count(*) from sysusers";
      } else if (dbType.startsWith(DB2_DB_NAME_PREFIX)) {
        sqlStmt = "select count(*) from sysibm.systables";
      }
      // For types with no probe query, such as the other prefixes declared above, nothing runs and
      // the connection is reported good.
      if (sqlStmt != null) {
        stmt = conn.createStatement();
        stmt.execute(sqlStmt);
      }
      // Any exception from creating or running the probe falls through to return true, and the
      // finally block closes the statement either way.
      return false;
    } catch (Exception ex) {
    } finally {
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception sqlEx) {
        }
      }
    }
    return true;
  }

  public static void displayStatus() {
    BCTrace mTrace = null;
    mTrace = TracerFactory.getTracer();
    mTrace.trace(BCTraceLevel.DEBUG,
        " \n\n\n\nDatabase Connection pool status\n"
            + getConnectionUsageStatus()
            + "\n\nDatabase Connection pool status  COMPLETE\n\n\n");
  }

  public static String getConnectionUsageStatus() {
    // getInstance raises the reference count, so the release call below must follow to restore it;
    // for example 1 becomes 2, then 1 again.
    DBConnectionPoolManager cm = DBConnectionPoolManager.getInstance();
    StringBuffer buf = new StringBuffer(512);
    try {
      Enumeration en = cm.connectPool.keys();
      while (en.hasMoreElements()) {
        String n = (String) en.nextElement();
        DBConnectionPool cp = (DBConnectionPool) cm.connectPool.get(n);
        // The null check covers a pool removed between reading its key and looking it up.
        if (cp != null) {
          buf.append("\n").append(cp.getConnectionUsageStatus());
        }
      }
    } catch (Exception e) {
    }
    cm.release();
    return buf.toString();
  }
}
