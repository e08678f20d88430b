/*
 * Keeps a process-wide registry of database access implementations and hands out cached instances
 * of them, bound to JDBC settings from the server configuration. `init` must run first. It reads
 * the runtime, audit and non-repudiation JDBC settings and the tuning properties, and registers
 * the built-in "Runtime" access name. Registration validates an implementation class by
 * reflection. It then records its class name, table layout, optional joins and optional
 * transaction context and entry classes in static maps keyed by access name. Handle requests
 * resolve a name to its class and build the instance by reflection, through a cache keyed by
 * access name and JDBC configuration name.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IDBMapping;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.cfg.systems.IMonitoringAndLog;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.DBLock;

import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;

public class DbAccessFactory {
    /**
     * Cache of built access instances, filled and read only by `fetchLogAccess` under the class
     * lock; the key is the access name plus the JDBC configuration name.
     */
    protected static HashMap sCachedLogAccess = new HashMap(8);
    /**
     * Minimum length of a table-info array; an array that names a bin table needs at least one
     * more element, because the sequence settings reach index 8.
     */
    public static final int PARAMS_SIZE = 8;

    public static final String RUNTIME_DBACCESS = "Runtime";

    /**
     * Map of JDBC configurations taken from the server info by `init`; it is null until then.
     */
    private static Map jdbcMap = null;
    /**
     * Access name to `DBTableInfo`; this map and the four below are created by `init` and stay
     * null before it runs.
     */
    protected static HashMap tableInfos;
    /**
     * Access name to the implementation class name; every handle lookup starts here.
     */
    protected static HashMap registeredLogAccess;
    /**
     * Access name to the loaded transaction context class, used by `createTransactionContext`.
     */
    protected static HashMap registeredTransactionContext;
    /**
     * Access name to the loaded transaction entry class, used by `createTransactionEntry`.
     */
    protected static HashMap registeredTransactionEntry;
    /**
     * Access name to its `Joins`, kept apart from `DBTableInfo` and read through `getJoins`.
     */
    protected static HashMap mJoins;
    protected static DbAccess dbAccessImpl;

    /**
     * Set once by `init`; the init-guarded getters and the base registration method check it
     * before they touch the maps.
     */
    private static boolean bDBFactoryInit = false;
    /**
     * Audit and non-repudiation settings stay null when those databases are not configured.
     */
    private static IJdbcInfo mAuditJDBCInfo;
    private static IJdbcInfo mNRJDBCInfo;
    private static boolean mbLogMessage;
    private static IJdbcInfo mRuntimeJDBCInfo;
    private static String mPPTransportType;
    /**
     * Copied onto every newly built access instance in `fetchLogAccess`, together with
     * `mbAsyncAuditLog`.
     */
    private static boolean mbCompressBinMessage;
    public final static String COMPRESS_BIN_MESSAGE_PROPERTY = "bc.db.compressBinMessage";
    private static boolean mbAsyncAuditLog;

    @SuppressWarnings("unchecked")
    public static void init(IRepository repo) {
        // Locks the same monitor as the static synchronized methods, so registration and handle
        // creation cannot interleave with setup.
        synchronized (DbAccessFactory.class) {
            // Every call after the first successful one returns at once and ignores the given
            // repository.
            if (bDBFactoryInit) {
                return;
            }

            jdbcMap = repo.getSystemStore().getServerInfo().getJdbcInfos();

            IMonitoringAndLog mlfw = repo.getSystemStore().getServerInfo().getMonAndLog();
            IDBMapping runtime = mlfw.getRuntime();

            // Throwing here, before the flag is set, leaves the factory uninitialized, so a later
            // `init` call can try again.
            if (runtime == null) {
                throw new BCRuntimeException("Runtime database not configured");
            }

            mRuntimeJDBCInfo = runtime.getJdbcInfo();
            if (mRuntimeJDBCInfo == null) {
                throw new BCRuntimeException("Runtime database not configured");
            }
            // The registry maps exist only from this point on; registering before `init` is
            // refused by the flag check.
            tableInfos = new HashMap();
            registeredLogAccess = new HashMap();
            registeredTransactionContext = new HashMap();
            registeredTransactionEntry = new HashMap();
            mJoins = new HashMap();
            // Audit and non-repudiation databases are optional; their settings stay null when they
            // are absent.
            if (mlfw.getAudit() != null) {
                mAuditJDBCInfo = mlfw.getAudit().getJdbcInfo();
            }
            if (mlfw.getNR() != null)
                mNRJDBCInfo = mlfw.getNR().getJdbcInfo();

            // The flag must be set before the registration below, because the base
            // `registerDbAccessImpl` throws while the factory is not initialized.
            bDBFactoryInit = true;
            mbLogMessage = mlfw.getLogWithMsg();
            LogAccessImpl.init();
            try {
                // Registers the built-in "Runtime" name with no transaction classes; a failure
                // here is only printed, and `init` still completes.
                registerDbAccessImpl(RUNTIME_DBACCESS, AuditAccessImpl.class.getName(), ILogConstants.AUDIT_PARAMS, ILogConstants.AUDIT_AUX_TABLES, null, null);
            } catch (Exception e) {
                e.printStackTrace();
            }

            mPPTransportType = repo.getSystemStore().getServerInfo().getIntercomponentsInfo().getPrivProcType().toString();
            mbCompressBinMessage = repo.getSystemStore().getServerInfo().getBcProperties().isAuditLogCompressed();
            mbAsyncAuditLog = repo.getSystemStore().getServerInfo().getBcProperties().isAsyncAuditLog();

            // Each tuning property keeps its default when absent; a value that is not an `Integer`
            // makes the cast throw `ClassCastException`.
            Object maxRetryProp = repo.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(PROP_DBCONNECTION_MAXRETRY);
            if (maxRetryProp != null) {
                maxConnectionRetry = ((Integer) maxRetryProp).intValue();
            }
            Object maxSleepInterval = repo.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(
                    PROP_DBCONNECTION_RETRY_SLEEP);
            if (maxSleepInterval != null) {
                sleepIntervalBetweenConnectionRetry = ((Integer) maxSleepInterval).intValue();
            }
            Object dbFetchSize = repo.getSystemStore().getServerInfo().getBcProperties().getPropertyValue(PROP_DB_FETCH_SIZE);
            if (dbFetchSize != null) {
                sDBFetchSize = ((Integer) dbFetchSize).intValue();
            }
            // Runs last, still under the class lock, after all static settings are in place.
            AuditMessageStoreManager.initialize(repo);
        }
    }

    public static Map getJdbcMap() {
        // Null before `init` has run.
        return jdbcMap;
    }

    public static boolean isDBFactoryInit() {
        return bDBFactoryInit;
    }

    /**
     * @return maximum number of connection retries. If this property is not
     * specified, it defaults to 1.
     */
    public static int getDBConnectionMaxRetry() {
        // Replaced only by `init`, from the "bc.db.maxretry" property.
        return maxConnectionRetry;
    }

    /**
     * @return Milliseconds to sleep between attempts to reconnect.
     */
    public static int getDBConnectionRetrySleepInterval() {
        // 1000 unless `init` finds the "bc.db.sleep.between.retry" property.
        return sleepIntervalBetweenConnectionRetry;
    }

    /**
     * @return Database fetch size
     */
    public static int getDBFetchSize() {
        // 100 unless `init` finds the "bc.db.fetchSize" property.
        return sDBFetchSize;
    }

    protected static final int DEFAULT_DB_CONNECTION_MAX_RETRY = 1;
    protected static final int DEFAULT_DB_SLEEP_INTERVAL_BETWEEN_CONNECTION_RETRY = 1000;

    /**
     * Package-private and read without a lock; written only inside `init`.
     */
    static int maxConnectionRetry = DEFAULT_DB_CONNECTION_MAX_RETRY;
    static int sleepIntervalBetweenConnectionRetry = DEFAULT_DB_SLEEP_INTERVAL_BETWEEN_CONNECTION_RETRY;
    private static String PROP_DBCONNECTION_MAXRETRY = "bc.db.maxretry";
    private static String PROP_DBCONNECTION_RETRY_SLEEP = "bc.db.sleep.between.retry";
    protected final static String PROP_DB_FETCH_SIZE = "bc.db.fetchSize";
    protected final static int DEFAULT_DB_FETCH_SIZE = 100;
    protected static int sDBFetchSize = DEFAULT_DB_FETCH_SIZE;

    /**
     * Builds a new `LogAccessImpl` on every call with no caching; the audit and non-repudiation
     * settings passed in may be null.
     */
    public static ILogAccess getAuditLogHandle() throws BCRuntimeException {
        if (!bDBFactoryInit) {
            throw new BCRuntimeException(" Database module not initialized.");
        }

        LogAccessImpl logAccess = new LogAccessImpl(mAuditJDBCInfo, mNRJDBCInfo, mbLogMessage);
        logAccess.setPPTransportType(mPPTransportType);
        return logAccess;
    }

    /**
     * Does no initialization check; before `init`, the transport type set on the handle is null.
     */
    public static ILogAccess getAuditLogHandle(IJdbcInfo jdbcInfo) {
        LogAccessImpl logAccess = new LogAccessImpl(jdbcInfo);
        logAccess.setPPTransportType(mPPTransportType);
        return logAccess;
    }

    public static IDbAccess getDbAccessWithAuditJDBCHandle(String dbAccessName) {
        // Goes through the protected lookup, so the implementation class is loaded with
        // `Class.forName` and no custom class loader.
        return getDbAccessHandle(mAuditJDBCInfo, dbAccessName);
    }

    public static IDbAccess getDbAccessHandle(String dbAccessName) {
        // Binds the handle to the runtime database configured in `init`.
        return getDbAccessHandle(dbAccessName, mRuntimeJDBCInfo, null);
    }

    public static IDbAccess getDbAccessHandle(String dbAccessName, ClassLoader classLoader) {
        return getDbAccessHandle(dbAccessName, mRuntimeJDBCInfo, classLoader);
    }

    public static IDbAccess getDbAccessHandle(String dbAccessName, IJdbcInfo jdbc) {
        return getDbAccessHandle(dbAccessName, jdbc, null);
    }

    /**
     * Resolves the name to its registered class name and delegates to `fetchLogAccess`, which may
     * return a cached instance shared with other callers. An unregistered name throws
     * `BCRuntimeException`.
     */
    public static IDbAccess getDbAccessHandle(String dbAccessName, IJdbcInfo jdbc, ClassLoader classloader) {
        String dbAccessClassName = (String) registeredLogAccess.get(dbAccessName);

        if (dbAccessClassName == null) {
            throw new BCRuntimeException("Invalid DB Access Name. Cannot retreive DB handle.");
        }
        return fetchLogAccess(jdbc, dbAccessName, dbAccessClassName, classloader);
    }

    protected static IDbAccess getDbAccessHandle(IJdbcInfo jdbcInfo, String logName) {
        String logAccessClassname = (String) registeredLogAccess.get(logName);

        if (logAccessClassname == null) {
            throw new BCRuntimeException("Invalid DB Access Name. Cannot retreive DB handle.");
        }
        return fetchLogAccess(jdbcInfo, logName, logAccessClassname);
    }

    public static synchronized void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname,
            String[] tableInfo, String[] auxTableInfo, String transactionEntryClassname) throws B2BException {
        // Five-argument form: passes no transaction context class and no joins.
        DbAccessFactory.registerDbAccessImpl(dbAccessName, DbAccessImplClassname, tableInfo, auxTableInfo, null,
                transactionEntryClassname);
    }

    public static synchronized void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname,
            String[] tableInfo, String transactionEntryClassname, Joins joins) throws B2BException {
        // The joins are stored only after a successful registration, so a failed registration
        // leaves no join entry; `DBTableInfo` itself is built without joins.
        DbAccessFactory.registerDbAccessImpl(dbAccessName, DbAccessImplClassname, tableInfo, null, null,
                transactionEntryClassname);
        mJoins.put(dbAccessName, joins);
    }

    public static synchronized void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname,
            String[] tableInfo, String transactionEntryClassname, Joint joint) throws B2BException {
        // The first element of `tableInfo` is the primary table name, and it must equal the
        // joint's primary table. The single joint is then wrapped in a `Joins`.
        String primaryTablename = tableInfo[0];
        if (!primaryTablename.equals(joint.getPrimaryTablename())) {
            throw new BCRuntimeException("Primary table name in the JOIN does not match table name in tableInfo param.");
        }
        Joins joins = new Joins(joint);
        DbAccessFactory.registerDbAccessImpl(dbAccessName, DbAccessImplClassname, tableInfo, transactionEntryClassname, joins);
    }

    /**
     * Not synchronized itself, but each overload it reaches is.
     */
    public static void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname, String[] tableInfo,
            String[] auxTableInfo, String transactionContextClassname, String transactionEntryClassname) throws B2BException {
        DbAccessFactory.registerDbAccessImpl(dbAccessName, DbAccessImplClassname, tableInfo, auxTableInfo,
                transactionContextClassname, transactionEntryClassname, null);
    }

    public static synchronized void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname,
            String[] tableInfo, String[] auxTableInfo, String transactionContextClassname, String transactionEntryClassname,
            Joins joins) throws B2BException {
        DbAccessFactory.registerDbAccessImpl(dbAccessName, DbAccessImplClassname, tableInfo, auxTableInfo,
                transactionContextClassname, transactionEntryClassname, joins, null);
    }

    /**
     * Loads and checks the optional transaction context and entry classes before registering the
     * access class. Each must be loadable and have a public no-argument constructor, because
     * `getConstructor` finds only public constructors. Loading goes through the given loader, or
     * `Class.forName` when it is null. Checking first means a bad class fails before any map is
     * touched, apart from the joins.
     */
    public static synchronized void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname,
            String[] tableInfo, String[] auxTableInfo, String transactionContextClassname, String transactionEntryClassname,
            Joins joins, ClassLoader classloader) throws B2BException {
        // The joins go in before any validation, so they stay recorded even if a later step
        // throws.
        if (joins != null) {
            mJoins.put(dbAccessName, joins);
        }

        Class transactionContextClass = null;
        Class transactionEntryClass = null;
        if (transactionContextClassname != null) {
            try {
                transactionContextClass = classloader == null ? Class.forName(transactionContextClassname)
                        : classloader.loadClass(transactionContextClassname);
                Class[] constructorParams = new Class[0];
                transactionContextClass.getConstructor(constructorParams);
            } catch (ClassNotFoundException cnfe) {
                throw new B2BException("Invalid TransactionContext class. Cannot register DBAccess.", cnfe);
            } catch (NoSuchMethodException nsme) {
                throw new B2BException("Empty constructor not declared in TransactionContext. Cannot register DBAccess",
                        nsme);
            }
        }

        if (transactionEntryClassname != null) {
            try {
                transactionEntryClass = classloader == null ? Class.forName(transactionEntryClassname) : classloader
                        .loadClass(transactionEntryClassname);
                Class[] constructorParams = new Class[0];
                transactionEntryClass.getConstructor(constructorParams);
            } catch (ClassNotFoundException cnfe) {
                throw new B2BException("Invalid TransactionEntry class. Cannot register DBAccess.", cnfe);
            } catch (NoSuchMethodException nsme) {
                throw new B2BException("Empty constructor not declared in TransactionEntry. Cannot register DBAccess",
                        nsme);
            }
        }

        // Must run before the two puts below, because it removes any transaction classes stored
        // for this name.
        registerDbAccessImpl(dbAccessName, DbAccessImplClassname, tableInfo, auxTableInfo, classloader);

        if (transactionContextClassname != null) {
            registeredTransactionContext.put(dbAccessName, transactionContextClass);
        }
        if (transactionEntryClassname != null) {
            registeredTransactionEntry.put(dbAccessName, transactionEntryClass);
        }
    }

    public static synchronized void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname,
            String[] tableInfo, String[] auxTableInfo) throws B2BException {

        registerDbAccessImpl(dbAccessName, DbAccessImplClassname, tableInfo, auxTableInfo, (ClassLoader) null);

    }

    /**
     * Base registration that every other overload reaches. It refuses to run before `init`, loads
     * the class and walks its superclasses looking for `DbAccess`. Only then does it record the
     * table layout and class name, and it drops any earlier transaction classes for the same name.
     * Registering an existing name replaces the old entry.
     */
    public static synchronized void registerDbAccessImpl(String dbAccessName, String DbAccessImplClassname,
            String[] tableInfo, String[] auxTableInfo, ClassLoader classloader) throws B2BException {

        try {

            if (!bDBFactoryInit) {
                throw new B2BException(" Database module not initialized.");
            }

            Class dbAccessImplClass = classloader == null ? Class.forName(DbAccessImplClassname) : classloader
                    .loadClass(DbAccessImplClassname);

            // Check if the new implementation is a sub class of
            // DBAccess.
            // If not throw an exception
            Class superClass = dbAccessImplClass.getSuperclass();
            Class dbAccess = DbAccess.class;

            boolean bBaseClassCheckPassed = false;

            while (superClass != null) {
                // Compares class names rather than `Class` objects, so a `DbAccess` loaded by
                // another class loader still counts as the base class.
                if (superClass.getName().equals(dbAccess.getName())) {
                    bBaseClassCheckPassed = true;
                    break;
                }
                superClass = superClass.getSuperclass();
            }

            // If it is not derived from DBAccess
            if (!bBaseClassCheckPassed) {
                throw new B2BException("Invalid DBAccess implementation class");
            } else {
                // Ok, now add the classname and DBTableInfo information to the
                // HashMaps
                DBTableInfo dbTableInfo = new DBTableInfo(tableInfo, auxTableInfo, null);
                tableInfos.put(dbAccessName, dbTableInfo);
                registeredLogAccess.put(dbAccessName, DbAccessImplClassname);
                // A plain re-registration drops transaction classes from an earlier registration;
                // the longer overload adds them back afterwards.
                registeredTransactionContext.remove(dbAccessName);
                registeredTransactionEntry.remove(dbAccessName);
            }
        } catch (B2BException be) {
            // Every `B2BException`, including the initialization and array-size errors, is wrapped
            // again with a registration message.
            throw new B2BException("DbAccessFactory: Error registering DB Access class. ", be);
        } catch (ClassNotFoundException ce) {
            throw new B2BException("DbAccessFactory: Error registering DB Access class. "
                    + "Could not instantiate db access class " + DbAccessImplClassname, ce);
        }

    }

    protected static DBTableInfo getDBTableInfo(String logName) {
        if (!bDBFactoryInit) {
            throw new BCRuntimeException(" Database module not initialized.");
        }

        // Null for an unregistered name.
        return (DBTableInfo) tableInfos.get(logName);
    }

    protected static Joins getJoins(String logName) {
        // Null when no joins were registered for the name.
        return (Joins) mJoins.get(logName);
    }

    public static AuditTransactionContext createAuditTransactionContext() {
        AuditTransactionContext context = new AuditTransactionContext();
        return context;
    }

    public static AuditTransactionEntry createAuditTransactionEntry() {
        return new AuditTransactionEntry();

    }

    public static NRTransactionEntry createNRTransactionEntry() throws B2BException {
        return new NRTransactionEntry();
    }

    public static QueueTransactionEntry createQueueTransactionEntry() throws B2BException {
        return new QueueTransactionEntry();
    }

    /**
     * Create a TransactionEntry for duplicate detection table.
     */
    public static DupDetectionTransactionEntry createDupDetectTransactionEntry() throws B2BException {
        return new DupDetectionTransactionEntry();
    }

    /**
     * Instantiates the registered class through its public no-argument constructor. An
     * unregistered name throws, and a missing constructor returns null rather than throwing;
     * registration already requires that constructor.
     */
    public static TransactionContext createTransactionContext(String dbAccessName) throws B2BException {
        Class transactionContextClass = (Class) registeredTransactionContext.get(dbAccessName);
        if (transactionContextClass == null) {
            throw new B2BException("TransactionContext class not registered for this DBAccess.");
        }

        Class[] constructorParams;
        Constructor logAccessConstructor;
        Object[] initParams;
        TransactionContext transContext;

        try {
            constructorParams = new Class[0];
            logAccessConstructor = transactionContextClass.getConstructor(constructorParams);
            initParams = new Object[0];
            transContext = (TransactionContext) logAccessConstructor.newInstance(initParams);
        } catch (NoSuchMethodException nsme) {
            return null;
        } catch (InstantiationException ie) {
            throw new B2BException("Error instantiating TransactionContext for DBAccess " + dbAccessName, ie);
        } catch (IllegalAccessException iae) {
            throw new B2BException("Error instantiating TransactionContext for DBAccess " + dbAccessName, iae);
        } catch (InvocationTargetException ite) {
            throw new B2BException("Error instantiating TransactionContext for DBAccess " + dbAccessName, ite);
        }
        return transContext;

    }

    /**
     * Builds the registered entry class for the access name. A public constructor that takes a
     * `String` is preferred, and it receives the access name. Otherwise the public no-argument
     * constructor is used.
     */
    public static TransactionEntry createTransactionEntry(String dbAccessName) throws B2BException {
        Class TransactionEntryClass = (Class) registeredTransactionEntry.get(dbAccessName);

        if (TransactionEntryClass == null) {
            throw new B2BException("TransactionEntry class not registered for this DBAccess.");
        }
        Class[] constructorParams;
        Constructor logAccessConstructor;
        Object[] initParams;
        TransactionEntry transEntry;

        try {
            constructorParams = new Class[0];
            try {
                // For an access name "Orders" whose entry class has a `(String)` constructor, the
                // new entry is built with "Orders".
                logAccessConstructor = TransactionEntryClass.getConstructor(String.class);
                initParams = new Object[] { dbAccessName };
                transEntry = (TransactionEntry) logAccessConstructor.newInstance(initParams);
            }
            // fall back to the no-arg constructor
            catch (NoSuchMethodException nsme) {
                logAccessConstructor = TransactionEntryClass.getConstructor();
                initParams = new Object[0];
                transEntry = (TransactionEntry) logAccessConstructor.newInstance(initParams);
            }
        } catch (NoSuchMethodException nsme) {
            // Reached only when neither constructor exists; the caller gets null.
            return null;
        } catch (InstantiationException ie) {
            throw new B2BException("Error instantiating TransactionEntry for DBAccess " + dbAccessName, ie);
        } catch (IllegalAccessException iae) {
            throw new B2BException("Error instantiating TransactionEntry for DBAccess " + dbAccessName, iae);
        } catch (InvocationTargetException ite) {
            throw new B2BException("Error instantiating TransactionEntry for DBAccess " + dbAccessName, ite);
        }
        return transEntry;
    }

    public static ILogView getLogViewHandle(IJdbcInfo jdbcInfo) throws B2BException {
        // A new view is built on every call; nothing is cached or registered.
        return new LogViewImpl(jdbcInfo);
    }

    public static IReportAccess getReportHandle(IJdbcInfo jdbcInfo) {
        // A new report handle is built on every call, with no initialization check.
        return new ReportAccessImpl(jdbcInfo);
    }

    // =================================================
    // private functions
    // =================================================

    private static IDbAccess fetchLogAccess(IJdbcInfo jdbcInfo, String dbAccessName, String dbAccessImplClassname) {
        ClassLoader loader = null;
        // A null loader makes the overload below use `Class.forName`.
        return fetchLogAccess(jdbcInfo, dbAccessName, dbAccessImplClassname, loader);
    }

    /**
     * Returns the cached instance for the name and JDBC configuration when one exists. If its
     * connection settings differ, it first updates them in place. Otherwise it builds a new
     * instance by reflection and caches it. Being static synchronized, it shares the class lock
     * with registration and `init`.
     */
    @SuppressWarnings("unchecked")
    private static synchronized IDbAccess fetchLogAccess(IJdbcInfo jdbcInfo, String dbAccessName, String dbAccessImplClassname,
            ClassLoader classloader) {
        DbAccess dbAccess;
        // cached per access name and JDBC configuration name
        String cacheKey = dbAccessName + (jdbcInfo != null ? "_" + jdbcInfo.getName() : "emptyJdbcInfo");
        dbAccess = (DbAccess) sCachedLogAccess.get(cacheKey);
        // With a null configuration the cache is not consulted, so a new instance is built and
        // replaces the cached one.
        if (dbAccess != null && jdbcInfo != null) {
            try {
                // All four settings are compared. Any difference updates the shared cached
                // instance rather than making a new one. Any exception, such as a null getter
                // result, falls through to a fresh build.
                if (dbAccess.getJDBCDriverClassName().equals(jdbcInfo.getJdbcDriver())
                        && dbAccess.getJDBCURL().equals(jdbcInfo.getJdbcUrl())
                        && dbAccess.getJDBCUserName().equals(jdbcInfo.getUsername())
                        && dbAccess.getJDBCPassword().equals(jdbcInfo.getPasswordAsString())) {
                    return dbAccess;
                } else {
                    dbAccess.updateConnectionParams(jdbcInfo);
                    return dbAccess;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        try {
            Class dbAccessImplClass = classloader == null ? Class.forName(dbAccessImplClassname) : classloader
                    .loadClass(dbAccessImplClassname);
            // `IJdbcInfo` is resolved through the same loader, so the constructor parameter type
            // matches the type that the implementation class was compiled against.
            Class jdbcInfoClass = classloader == null ? Class.forName(IJdbcInfo.class.getName()) : classloader
                    .loadClass(IJdbcInfo.class.getName());

            Class[] constructorParams = { jdbcInfoClass };

            // Looks up the constructor that takes one `IJdbcInfo`, except for `DBLock` with file
            // locking enabled.
            Constructor logAccessConstructor = dbAccessImplClass.getConstructor(calcConstructorParams(
                    dbAccessImplClass, constructorParams));

            Object[] initParams = { jdbcInfo };

            dbAccess = (DbAccess) logAccessConstructor.newInstance(calcInitParams(dbAccessImplClass, initParams));

            // enable binary message compression
            dbAccess.setCompressBinMessage(mbCompressBinMessage);
            // Like compression, the async flag is applied only here, on a freshly built instance.
            dbAccess.setAsyncAuditLog(mbAsyncAuditLog);
        } catch (ClassNotFoundException e) {
            // Every failure surfaces as `BCRuntimeException`, and nothing is cached for the key.
            throw new BCRuntimeException("Error creating db handle. ", e);
        } catch (NoSuchMethodException nsme) {
            throw new BCRuntimeException(nsme);
        } catch (Exception e) {
            e.printStackTrace();
            throw new BCRuntimeException("Error creating db handle. ", e);
        }
        // Replaces any earlier entry for the key, including one left behind by a failed settings
        // check.
        sCachedLogAccess.put(cacheKey, dbAccess);
        return dbAccess;

    }

    private static boolean useFLock = false;
    static {
        // Read once when the class is loaded; only "true", in any letter case, enables file
        // locking.
        String uf = System.getProperty("bc.flock.enable");
        useFLock = "true".equalsIgnoreCase(uf);
    }

    // with file locking enabled, DBLock is built with its no-arg constructor
    private static Class[] calcConstructorParams(Class cl, Class[] params) {
        // Matches only `DBLock` itself, not subclasses; a null parameter array is treated by
        // `getConstructor` as no parameters.
        if (cl == DBLock.class && useFLock) {
            return null;
        }
        return (params);

    }

    private static Object[] calcInitParams(Class cl, Object[] params) {
        // A null argument array is treated by `newInstance` as no arguments, matching the
        // no-argument constructor chosen above.
        if (cl == DBLock.class && useFLock) {
            return null;
        }
        return (params);
    }

    // =================================================
    // Local classes
    // =================================================
    protected static class DBTableInfo implements Serializable {

        private String tableName;
        private String messageTableName;
        private JDBCUtil.GenSeqNumInfo seqInfo;
        private String binTableName;
        private String[] m_auxMsgTableNames = null;
        private Joins mJoins;

        public static String BIN_INDEX_COLUMN_NAME = "binindex";
        public static String BIN_VALUE_COLUMN_NAME = "binval";
        public static String BIN_VALUE_COMPRESSED_COLUMN_NAME = "compressed";

        /**
         * The second argument is stored as the bin table name; the message table name and the
         * auxiliary tables stay null.
         */
        public DBTableInfo(String tableName, String msgTableName, JDBCUtil.GenSeqNumInfo si) {
            this.tableName = tableName;
            seqInfo = si;
            binTableName = msgTableName;
        }

        /**
         * Array layout: [0] table, [1] message table, [2] bin table, and [3] to [8] the sequence
         * settings, which are read only when a bin table is given.
         */
        public DBTableInfo(String[] params) throws B2BException {
            // A length-8 array with a null bin table passes. A length-8 array with a bin table is
            // rejected, because index 8 would be out of range; with a bin table, at least 9
            // elements are required. Any array shorter than 8 is rejected.
            if (params.length < PARAMS_SIZE || (params[2] != null && params.length <= PARAMS_SIZE)) {
                throw new B2BException("String[] to construct DBTableInfo size is wrong");
            }

            tableName = params[0];
            messageTableName = params[1];
            binTableName = params[2];

            if (params[2] != null) {
                seqInfo = new JDBCUtil.GenSeqNumInfo(params[3], params[4], params[5], params[6], params[7], params[8]);
            }
        }

        public DBTableInfo(String[] params, String[] auxMsgTables, Joins joins) throws B2BException {
            // Both the auxiliary table names and the joins may be null; registration passes null
            // joins here.
            this(params);
            m_auxMsgTableNames = auxMsgTables;
            mJoins = joins;
        }

        public boolean hasBinIndex() {
            // True only when a bin table was given to the array constructor, or sequence info to
            // the three-argument one.
            if (seqInfo != null)
                return true;
            else
                return false;
        }

        public boolean hasMsgTable() {
            if (messageTableName != null)
                return true;
            else
                return false;
        }

        public boolean hasBinTable() {
            if (binTableName != null)
                return true;
            else
                return false;
        }

        public boolean hasAuxTables() {
            if (m_auxMsgTableNames != null) {
                return true;
            } else {
                return false;
            }
        }

        public boolean hasJoins() {
            if (mJoins != null) {
                return true;
            } else {
                return false;
            }
        }

        public String getTablename() {
            return tableName;
        }

        public String getMessageTablename() {
            return messageTableName;
        }

        public JDBCUtil.GenSeqNumInfo getSequenceInfo() {
            return seqInfo;
        }

        public String getBinTablename() {
            return binTableName;
        }

        public Joins getJoins() {
            return mJoins;
        }

        public String[] getAuxMsgTableNames() {
            return m_auxMsgTableNames;
        }

        /**
         * Exact, case-sensitive match against the auxiliary names; returns false when none were
         * registered.
         */
        public boolean isAuxTableNameValid(String auxTableName) {
            if (m_auxMsgTableNames != null) {
                for (int i = 0; i < m_auxMsgTableNames.length; i++) {
                    if (m_auxMsgTableNames[i].equals(auxTableName)) {
                        return true;
                    }
                }
            }
            return false;
        }

    }
}
