/*
 * Restricts audit log queries to the trading partners the current user may read. generateFilter
 * loads the user's participant permissions and reduces them with simplifyItems. It then leaves the
 * criteria unchanged, adds an always-false condition, or writes the permitted partner names into
 * BC_LOGACL_TEMP under a fresh session id and adds a subquery on that table. Each row gets an
 * expiry time, and removeExpiredData runs before every insert to purge stale rows. The sid field
 * links the rows written by insertPartners to the condition built from them, and each
 * generateFilter call replaces it.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.uac.BCUACTargetType;
import com.tibco.ax.fw.cfg.uac.BCUserCategory;
import com.tibco.ax.fw.cfg.uac.IMergedPermAssignment;
import com.tibco.ax.fw.cfg.uac.IPermAssignment;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LogFilterGenerator {
    public static final String IS_UACCHECK_LOGFILTER_ENABLED_PROPERTY = "bc.uaccheck.logfilter.enabled";
    public static final String IS_UACCHECK_LOGFILTER_TIMEOUT_PROPERTY = "bc.uaccheck.logfilter.temptable.timeout";
    /**
     * Timeout in minutes, kept as a string so it can serve as the System.getProperty default.
     */
    public static final String LOGFILTER_TIMEOUT_DEFAULT = "60";
    public static final int REMOVE_COUNT  = 100;
    public static String TEMP_TABLE = "BC_LOGACL_TEMP";
    public static String COL_EXPIRE = "EXPIRE";
    public static String COL_SID = "SID";
    public static String COL_PARTNER = "PARTNER";

    /**
     * Lifetime in milliseconds of each temp-table row; the constructor recomputes it from the
     * timeout property.
     */
    private long maxLife = 60*60000;
    private IRepository repo;
    private final DbAccess dbaccess;
    private String sid;
    /**
     * Cached value of the enabled property, read on the first call only, so later changes to the
     * system property have no effect.
     */
    private static String isLogFilterEnabled=null;

    private static String getIsLogFilterEnabled() {
        if (isLogFilterEnabled == null) {
            isLogFilterEnabled= System.getProperty(IS_UACCHECK_LOGFILTER_ENABLED_PROPERTY, "true");
            System.out.println("isLogFilterEnabled: "+isLogFilterEnabled);
            TracerFactory.dft().debug("isLogFilterEnabled: "+isLogFilterEnabled);
        }
        return isLogFilterEnabled;
    }

    /**
     * Returns true when no filtering applies: the feature is off (any value other than "true",
     * case ignored), there is no user context, the user passes either super-user check, or the
     * user is one of two fixed names or a system-defined user.
     */
    private static boolean skipLogFilter(IRepository repo) {
        if (!"true".equalsIgnoreCase(getIsLogFilterEnabled())) {
            return true;
        }
        IUserAuthContext uac = repo.getUAC();
        if (uac == null) {
            return true;
        }
        if (uac.isSuperSuper()) {
            return true;
        }
        if (UACPermissionUtil.isBCSuperUser(repo,uac)) {
            return true;
        }
        if ("bcengine-userid=402880e60aab9dcd010aaba023cb03a9".equals(uac.getUsername())
                || "bcgui-sysid=402880e60aab9dcd010aaba023cb03a9".equals(uac.getUsername())
                || BCUserCategory.SYSTEM_DEFINED == uac.getCategory()) {
            return true;
        }
        return false;
    }

    public LogFilterGenerator(IRepository repo, DbAccess dbaccess) {
        super();
        this.repo = repo;
        this.dbaccess = dbaccess;

        try {
            // The property is in minutes: the default "60" gives 60*1000*60 = 3,600,000 ms, and a
            // non-numeric value falls back to the same hour.
            maxLife = Long.parseLong(System.getProperty(IS_UACCHECK_LOGFILTER_TIMEOUT_PROPERTY, LOGFILTER_TIMEOUT_DEFAULT))*1000*60;
        } catch (NumberFormatException e) {
            // default timeout: 1 hour
            maxLife = 60*60*1000;
        }
        TracerFactory.dft().debug("bc_logacl_temp.timeout="+maxLife);
    }

    public void generateFilter(Criteria criteria) throws B2BException {
        if (skipLogFilter(repo)) {
            return;
        }

        IUserAuthContext uac =repo.getUAC();
        if (uac != null) {
            // UAC checking is switched off for the permission and profile lookups below, and
            // finally always switches it back on, even when they throw.
            uac.switchOffUACCheck();
        }

        try {
            IMergedPermAssignment[] perms = UACPermissionUtil.getPermsByUser(repo, repo.getUAC(), BCUACTargetType.PARTICIPANT);
            if (perms == null) {
                perms = new IMergedPermAssignment[0];
            }

            // Example: [ALL read, A read, B denied] becomes [ALL read, B denied], which takes the
            // last branch below.
            perms = simplifyItems(perms);

            UACPermissionUtil.dump(repo, "[generateFilter] === perms ===", perms);

            // A new session id for each call; both the temp rows and the subquery use it.
            sid = UUIDHexGenerator.newUUID();

            // A single positive ALL grant makes every partner visible, so no condition is added.
            if (perms.length == 1 && isALL(perms[0]) && isPositive(perms[0])) {
                // add nothing

            } else if (perms.length == 0 ||
                    (perms.length == 1 && isALL(perms[0]) && ! isPositive(perms[0]))){
                // always-false condition: no partner is visible
                Condition falseValue = new Condition ("1", 8, "2");
                criteria.addCondition(1, falseValue);

            } else {
                // Runs after sid is set, so it deletes only expired rows from all sessions; the
                // new sid has no rows yet.
                removeExpiredData();

                generateCondition(criteria, perms , sid);
            }

        } finally {
            if  (uac != null) {
                uac.switchOnUACCheck();
            }
        }
    }

    /**
     * Inserts the partner rows first, because the subquery built here reads them by sid when the
     * query later runs. The resulting sub-criteria matches a log entry whose host name or trading
     * partner name is among those rows.
     */
    private void generateCondition(Criteria criteria, IPermAssignment[] items, String sid) throws B2BException {

        insertPartners(items, sid);

        // SID=sid
        Criteria subQCriteria = new Criteria (new Condition(COL_SID, 0, sid));

        SubQuery partners = new SubQuery(TEMP_TABLE, COL_PARTNER, subQCriteria );

        // HOST_NAME in (select PARTNER from BC_LOGACL_TEMP where SID=sid)
        Criteria orCriteria = new Criteria(AuditTransactionContext.HOST_NAME,  3,  partners );

        // TRADING_PARTNER_NAME in (select PARTNER from BC_LOGACL_TEMP where SID=sid)
        orCriteria.addSubQuery(2, AuditTransactionContext.TRADING_PARTNER_NAME, 3, partners);

        criteria.addSubCriteria(1, orCriteria);
    }

    /**
     * Builds the name list in memory, then writes one batched row per name with this sid and an
     * expiry of now plus maxLife.
     */
    private void insertPartners(IPermAssignment[] perms, String sid) throws B2BException {
        List<String> added = new ArrayList<String>();
        List<String> removed = new ArrayList<String>();
        for (int i=0; i<perms.length; i++) {
            IPermAssignment perm = perms[i];

            // An ALL grant adds the name of every partner profile, a positive grant adds its own
            // profile's name, and any other grant is set aside for removal.
            if (isALL(perm)) {
                IPProfileStore ps = repo.getPProfileStore();
                Map map = ps.getPartnerProfiles();
                for (Iterator iter = map.keySet().iterator(); iter.hasNext();) {
                    String name = (String) iter.next();
                    added.add(name);
                }
            } else if (isPositive(perm)) {
                IParticipant p = repo.getPProfileStore().getProfileByOid(perm.getTargetOid());
                added.add(p.getName());
            } else {
                IParticipant p = repo.getPProfileStore().getProfileByOid(perm.getTargetOid());
                removed.add(p.getName());
            }
        }

        // Example: ALL plus a denial on partner B adds every partner name and then drops B, so
        // every partner except B gets a row. List.remove drops only the first equal entry.
        for (int i=0; i<removed.size(); i++) {
            added.remove(removed.get(i));
        }

        DBConnectionEntry ce = dbaccess.getDBConnection();
        Connection con = ce.getConnection();
        long expired = new GregorianCalendar().getTimeInMillis() + maxLife;
        Timestamp ts = new Timestamp(expired);
        boolean badConn = false;
        // Synchronizing on the connection serializes statements from threads that hold the same
        // Connection object.
        synchronized (con) {
            boolean autoCommit = true;
            PreparedStatement stmt = null;
            try {
                String sql = "INSERT INTO " +TEMP_TABLE +" ("+COL_SID +", "+ COL_PARTNER +", "+COL_EXPIRE+") VALUES ( ?,?,?)";
                if("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"))){
                    TracerFactory.dft().debug("UAC logfilter sql:"+sql);
                }
                // Auto-commit is turned off so the whole batch commits or rolls back as one
                // transaction; finally restores it only if it was on before.
                autoCommit = con.getAutoCommit();
                if (autoCommit) con.setAutoCommit(false);

                stmt = con.prepareStatement(sql);
                for (int i=0; i<added.size(); i++) {
                    String partner = added.get(i);
                    stmt.setString(1, sid);
                    stmt.setString(2, partner);
                    stmt.setTimestamp(3, ts);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                con.commit();
            } catch (SQLException ex) {
                ex.printStackTrace();
                TracerFactory.dft().trace(ex);
                try {
                    con.rollback();
                } catch (SQLException ex2) {
                    TracerFactory.dft().trace(ex2);
                }
                // A bad connection goes back to the pool as bad here and badConn is set, so
                // finally does not also free it normally; the error is then rethrown as a
                // B2BException.
                badConn = maybeDealWithBadConn(ce, con, ex);
                throw new B2BException("Could not store permitted partners in " + TEMP_TABLE, ex);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException ex3) {
                    TracerFactory.dft().trace(ex3);
                }
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException e) {
                    TracerFactory.dft().trace(e);
                }
                if (!badConn) dbaccess.freeDBConnection(ce);
            }
        }
    }

    /**
     * Removes redundant grants in two passes over a clone, leaving the caller's array as it was.
     * The first pass drops ALL grants that are denied or unset and records whether a usable ALL
     * remains. The second keeps each remaining ALL grant; beside an ALL it keeps only denials, and
     * without one only positive grants. Example: [A read, B denied, C unset] gives [A read].
     */
    private IMergedPermAssignment[] simplifyItems(IMergedPermAssignment[] perms) {
        IMergedPermAssignment[] _perms = perms.clone();

        boolean hasALL = false;

        for (int i=0; i<_perms.length; i++) {
            IPermAssignment perm = _perms[i];
            if ((isNegative(perm) || isNull(perm)) && isALL(perm)) {
                _perms[i] = null;

            } else if (isALL(perm)) {
                hasALL = true;
            }
        }

        ArrayList<IPermAssignment> list = new ArrayList<IPermAssignment>();
        for (int i=0; i<_perms.length; i++) {
            IPermAssignment perm = _perms[i];
            if (perm == null) {
                // do nothing
            } else if (isALL(perm)) {
                list.add(perm);
            } else if (hasALL && (isPositive(perm) || isNull(perm))) {
                _perms[i] = null;
            } else if (! hasALL && (isNegative(perm) || isNull(perm))) {
                _perms[i] = null;
            } else {
                list.add(perm);
            }
        }

        return list.toArray(new IMergedPermAssignment[0]);
    }

    /**
     * Deletes this instance's session rows and every row whose expiry has passed by the database
     * clock, while EXPIRE was computed from the JVM clock. An unlisted database type throws a
     * RuntimeException before a connection is taken. SQL errors are printed and not rethrown, so a
     * failed cleanup does not stop generateFilter.
     */
    public void removeExpiredData() throws B2BException {
        if (skipLogFilter(repo)) {
            return;
        }

        String dbType = dbaccess.getDBType();

        String mainTableStmt = "DELETE FROM " + TEMP_TABLE;

        StringBuffer bf = new StringBuffer(mainTableStmt);

        // The hint, when JDBCUtil adds one, goes right after the table name and before the WHERE
        // clause appended next.
        JDBCUtil.appendNOLOCKHint(dbType, bf);
        mainTableStmt = bf.toString();

        // delete this session's rows and all expired rows
        bf.append(" WHERE SID=? OR ");

        if (JDBCUtil.isDB(dbType, "Oracle")) {
            bf.append(COL_EXPIRE).append(" < SYSTIMESTAMP");
        } else if (JDBCUtil.isDB(dbType, "MySQL")
                || JDBCUtil.isDB(dbType, "DB2")
                || JDBCUtil.isDB(dbType, "Microsoft SQL Server")){
            bf.append(COL_EXPIRE).append(" < CURRENT_TIMESTAMP");
        } else {
            throw new RuntimeException("Unknown database type: " + dbType);
        }

        String sql = bf.toString();

        DBConnectionEntry ce = dbaccess.getDBConnection();
        Connection con = ce.getConnection();
        boolean badConn = false;
        synchronized (con) {
            boolean autoCommit = true;
            PreparedStatement stmt = null;
            try {
                autoCommit = con.getAutoCommit();
                if (autoCommit) con.setAutoCommit(false);

                stmt = con.prepareStatement(sql);
                // If sid is still null, as when this runs before any generateFilter on the
                // instance, SID=NULL matches nothing and only expired rows are deleted.
                stmt.setString(1, sid);
                if("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"))){
                    TracerFactory.dft().debug("UAC logfilter sql:"+sql);
                }
                stmt.execute();
                con.commit();
            } catch (SQLException ex) {
                ex.printStackTrace();
                badConn = maybeDealWithBadConn(ce, con, ex);
            } finally {
                try {
                    if (stmt != null) {
                        stmt.close();
                    }
                } catch (SQLException ex3) {
                    ex3.printStackTrace();
                }
                try {
                    if (autoCommit) {
                        if (!con.isClosed()) {
                            con.setAutoCommit(autoCommit);
                        }
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                if (!badConn) dbaccess.freeDBConnection(ce);
            }
        }
    }

    /**
     * Returns true when the connection was released to the pool as bad; both callers then skip
     * the normal release.
     */
    private boolean maybeDealWithBadConn(DBConnectionEntry ce, Connection con, Exception e) throws B2BException {
        // The connection counts as bad if either the exception or a check on the connection itself
        // says so.
        if (DBConnectionPoolManager.isBadConnection(e) || DBConnectionPoolManager.isBadConnection(dbaccess.getDBType(), con)) {
            DBConnectionPoolManager.getInstance().freeBadConnection(ce);
            return true;
        }else {
            return false;
        }
    }

    private Boolean canAccess(IPermAssignment perm) {
        return perm.canReadAuditLog();
    }

    /**
     * canReadAuditLog has three states: TRUE is positive, FALSE negative, and null unset; isNull
     * also treats a null assignment as unset.
     */
    private boolean isPositive(IPermAssignment perm) {
        return perm != null && Boolean.TRUE.equals(canAccess(perm));
    }

    private boolean isNull(IPermAssignment perm) {
        return perm == null || canAccess(perm) == null;
    }

    private boolean isNegative(IPermAssignment perm) {
        return perm != null && Boolean.FALSE.equals(canAccess(perm));
    }

    private boolean isALL(IPermAssignment perm) {
        return perm != null && "ALL".equals(perm.getTargetOid());
    }
}
