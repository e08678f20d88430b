/*
 * Limits audit log queries to the trading partners the current user may read audit logs for.
 * generateFilter checks whether filtering applies, loads the user's participant permissions with
 * the UAC check switched off, and reduces them in simplifyItems. A lone granted ALL adds no
 * condition, and no entries add a deny-all condition. Any other set first deletes expired rows,
 * then writes the allowed partner names under a fresh sid into the temp table with an expiry time,
 * and adds a subquery against those rows. Both database methods lock on the pooled connection,
 * toggle auto-commit around one transaction and return bad connections to the pool separately.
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

/**
 * Restricts audit log queries to the partners the current user may read,
 * using the rows (SID, PARTNER, EXPIRE) of a temporary table.
 */
public class LogFilterGenerator
{
    /**
     * Read through System.getProperty; only a value equal to "true", ignoring case, keeps
     * filtering on, and the default is "true".
     */
    public static final String IS_UACCHECK_LOGFILTER_ENABLED_PROPERTY = "bc.uaccheck.logfilter.enabled";
    /**
     * Lifetime of temp-table rows in minutes; the constructor turns it into milliseconds for
     * maxLife.
     */
    public static final String IS_UACCHECK_LOGFILTER_TIMEOUT_PROPERTY = "bc.uaccheck.logfilter.temptable.timeout";
    public static final String LOGFILTER_TIMEOUT_DEFAULT = "60";

    public static final int REMOVE_COUNT = 100;

    public static String TEMP_TABLE = "BC_LOGACL_TEMP";
    public static String COL_EXPIRE = "EXPIRE";
    public static String COL_SID = "SID";
    public static String COL_PARTNER = "PARTNER";


    /**
     * Cached text of the enabled property, read on first use and kept for the life of the JVM, so
     * later changes to the property are not seen.
     */
    private static String isLogFilterEnabled = null;

    private static String getIsLogFilterEnabled(){
        if(LogFilterGenerator.isLogFilterEnabled == null) {
            LogFilterGenerator.isLogFilterEnabled = System.getProperty(IS_UACCHECK_LOGFILTER_ENABLED_PROPERTY, "true");
            System.out.println("isLogFilterEnabled: "+LogFilterGenerator.isLogFilterEnabled);
            TracerFactory.dft().debug("isLogFilterEnabled: "+LogFilterGenerator.isLogFilterEnabled);
        }
        return LogFilterGenerator.isLogFilterEnabled;
    }

    /**
     * Returns true when no filter should be added: filtering is disabled, there is no user
     * context, or the user is a super user. Fixed engine and GUI account names and system-defined
     * users are also exempt.
     */
    private static boolean skipLogFilter(IRepository repo)
    {
        if (!"true".equalsIgnoreCase(getIsLogFilterEnabled())){
            return true;
        }
        IUserAuthContext uac=repo.getUAC();
        if (uac==null)
            return true;
        if (uac.isSuperSuper())
            return true;
        if (UACPermissionUtil.isBCSuperUser(repo,uac)){
            return true;
        }
        // engine, GUI system and system-defined users are not filtered
        if ("bcengine-userid=402880e60aab9dcd010aaba023cb03a9".equals(uac.getUsername())||
            "bcgui-sysid=402880e60aab9dcd010aaba023cb03a9".equals(uac.getUsername())||
            BCUserCategory.SYSTEM_DEFINED==uac.getCategory()){
            return true;
        }
        return false;
    }

    private IRepository repo;
    private final DbAccess dbaccess;
    /**
     * Row lifetime in milliseconds; 1000 * 60 * 60 = 3,600,000, which is one hour and matches the
     * 60-minute default.
     */
    private long maxLife = 1000 * 60 * 60;
    private String sid;

    public LogFilterGenerator(IRepository repo, DbAccess dbaccess)
    {
        this.repo = repo;
        this.dbaccess=dbaccess;
        try
        {
            // timeout is configured in minutes
            this.maxLife = Long.parseLong(System.getProperty(IS_UACCHECK_LOGFILTER_TIMEOUT_PROPERTY, LOGFILTER_TIMEOUT_DEFAULT)) * 1000 * 60;
        } catch (NumberFormatException e)
        {
            this.maxLife = 1000 * 60 * 60;
        }
        TracerFactory.dft().debug("bc_logacl_temp.timeout=" + maxLife);
    }

    /**
     * Adds to criteria the condition that restricts audit rows to readable partners, or adds
     * nothing when the user may read all of them or is exempt.
     */
    public void generateFilter(Criteria criteria) throws B2BException
    {
        if(skipLogFilter(repo)) return;

        IUserAuthContext uac=repo.getUAC();
        // The permission lookups below run with the UAC check off; the finally block turns it back
        // on even when a lookup throws.
        if (uac!=null)
            uac.switchOffUACCheck();
        try
        {
            //get perms by user
            IMergedPermAssignment[] perms_all = UACPermissionUtil.getPermsByUser(repo, repo.getUAC(), BCUACTargetType.PARTICIPANT);
            // A null result is treated as an empty set, which leads to the deny-all branch.
            if (perms_all == null)
                perms_all = new IMergedPermAssignment[0];

            IMergedPermAssignment[] perms = simplifyItems(perms_all);
            UACPermissionUtil.dump(repo, "[generateFilter] === perms ===", perms);

            //generate sid
            this.sid = UUIDHexGenerator.newUUID();

            if (perms.length == 1 && // allow all
                isALL(perms[0]) && isPositive(perms[0]))
            {
                //nothing needs to be done
            }
            else if (perms.length == 0 || // deny all
                perms.length == 1 && isALL(perms[0]) && !isPositive(perms[0]))
            {
                // Deny-all branch: the condition compares the constants "1" and "2" instead of any
                // column, so it does not depend on the temp table.
                Condition falseValue = new Condition("1", 8, "2");
                criteria.addCondition(1, falseValue);
            }
            else
            {
                //remove outdated sid records
                removeExpiredData();

                //generate filter
                generateCondition(criteria, perms, sid);
            }
        } finally
        {
            if (uac!=null)
                uac.switchOnUACCheck();
        }
    }

    /**
     * Stores the permitted partners under the given sid and adds a condition
     * matching host or trading partner against them.
     */
    private void generateCondition(Criteria criteria, IPermAssignment[] items, String sid) throws B2BException
    {
        // Rows must be committed before the query runs, because the subquery selects PARTNER from
        // the temp table where SID equals this sid.
        insertPartners(items, sid);
        Criteria subQCriteria = new Criteria(new Condition(COL_SID, 0, sid));
        SubQuery partners = new SubQuery(TEMP_TABLE, COL_PARTNER, subQCriteria);
        // The same subquery is used for both the host name and the trading partner name, so a row
        // matches when either side is an allowed partner.
        Criteria orCriteria = new Criteria(AuditTransactionContext.HOST_NAME, 3, partners);
        orCriteria.addSubQuery(2, AuditTransactionContext.TRADING_PARTNER_NAME, 3, partners);
        criteria.addSubCriteria(1, orCriteria);
    }


    /**
     * Builds the allowed partner names and batch-inserts them as (sid, partner, expiry). A granted
     * ALL contributes every key of the partner profile map, a granted entry adds its profile's
     * name, and a denied entry removes its name afterwards.
     */
    private void insertPartners(IPermAssignment[] perms, String sid) throws B2BException
    {
        List<String> partners = new ArrayList<String>();
        List<String> remove = new ArrayList<String>();

        for (int i = 0; i < perms.length; i++)
        {
            IPermAssignment perm = perms[i];
            if (isALL(perm))
            {
                IPProfileStore ps = repo.getPProfileStore();
                Map map = ps.getPartnerProfiles();
                Iterator iter = map.keySet().iterator();
                while (iter.hasNext())
                {
                    String name = (String) iter.next();
                    partners.add(name);
                }
            }
            else if (isPositive(perm))
            {
                IParticipant p = repo.getPProfileStore().getProfileByOid(perm.getTargetOid());
                partners.add(p.getName());
            }
            else
            {//remove
                IParticipant p = repo.getPProfileStore().getProfileByOid(perm.getTargetOid());
                remove.add(p.getName());
            }
        }

        // Removals run after all additions, so a denial wins over an ALL no matter where it
        // appears; List.remove drops only the first matching name.
        for (int i = 0; i < remove.size(); i++)
        {
            partners.remove(remove.get(i));
        }

        DBConnectionEntry ce =dbaccess.getDBConnection();
        Connection con=ce.getConnection();
        // All rows of one call share one expiry: the current time plus maxLife, for example now +
        // 3,600,000 ms with the default.
        long expired = new GregorianCalendar().getTimeInMillis() + maxLife;
        Timestamp ts = new Timestamp(expired);
        boolean badConn = false;
        // Locking on the connection object keeps other threads from using this pooled connection
        // during the transaction.
        synchronized (con)
        {
            boolean autoCommit = true;
            PreparedStatement stmt = null;
            try
            {
                String sql = "INSERT INTO " + TEMP_TABLE + " (" + COL_SID + ", " + COL_PARTNER + ", " + COL_EXPIRE + ") VALUES ( ?,?,?)";
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("UAC logfilter sql:"+sql);
                autoCommit = con.getAutoCommit();
                // Auto-commit is turned off so the whole batch commits or rolls back as one unit;
                // the finally block turns it back on only if it was on before.
                if (autoCommit) con.setAutoCommit(false);

                stmt = con.prepareStatement(sql);
                for (int i = 0; i < partners.size(); i++)
                {
                    String partner = (String) partners.get(i);
                    stmt.setString(1, sid);
                    stmt.setString(2, partner);
                    stmt.setTimestamp(3, ts);
                    stmt.addBatch();
                }
                stmt.executeBatch();
                con.commit();
            } catch (SQLException ex)
            {
                ex.printStackTrace();
                TracerFactory.dft().trace(ex);
                try
                {
                    con.rollback();
                } catch (SQLException e)
                {
                    TracerFactory.dft().trace(e);
                }
                // A connection flagged as bad has already gone back to the pool through
                // freeBadConnection, so badConn stops the normal release below.
                badConn = maybeDealWithBadConn(ce, con, ex);
            } finally
            {
                try
                {
                    if (stmt != null)
                    {
                        stmt.close();
                    }
                } catch (SQLException ex)
                {
                    TracerFactory.dft().trace(ex);
                }
                try
                {
                    if (autoCommit && !con.isClosed())
                    {
                        con.setAutoCommit(autoCommit);
                    }
                } catch (SQLException ex)
                {
                    TracerFactory.dft().trace(ex);
                }
            }
        }//sync con
        if (!badConn) dbaccess.freeDBConnection(ce);
    }

    /**
     * Drops a denied or undecided ALL. With a granted ALL only the other
     * denied entries are kept; without it only the other granted entries.
     */
    private IMergedPermAssignment[] simplifyItems(IMergedPermAssignment[] perms)
    {
        IMergedPermAssignment[] _perms = (IMergedPermAssignment[]) perms.clone();
        boolean hasALL = false;
        for (int i = 0; i < _perms.length; i++)
        {
            IPermAssignment perm = _perms[i];
            if (isNegative(perm) || isNull(perm))
            {
                if (isALL(perm))
                {
                    _perms[i] = null;
                }
                continue;
            }
            //which means the ALL is a grant
            else if (isALL(perm))
            {
                hasALL = true;
            }
        }
        ArrayList<IPermAssignment> list = new ArrayList<IPermAssignment>();
        for (int i = 0; i < _perms.length; i++)
        {
            IPermAssignment perm = _perms[i];
            if (perm == null)
            {
                continue;
            }

            // Non-ALL entries survive only when they can change the outcome: with a granted ALL
            // only denials, without one only grants.
            if (!isALL(perm) && ((hasALL && (isPositive(perm) || isNull(perm))) || (!hasALL && (isNegative(perm) || isNull(perm)))))
            {
                _perms[i] = null;
            }
            else
            {
                list.add(perm);
            }
        }

        return (IMergedPermAssignment[]) list.toArray(new IMergedPermAssignment[0]);
    }

    /**
     * Deletes the rows stored under the current sid and every row whose EXPIRE is already past,
     * using the database's own clock. Oracle uses SYSTIMESTAMP; MySQL, DB2 and SQL Server use
     * CURRENT_TIMESTAMP. Any other type throws before a connection is taken.
     */
    public void removeExpiredData() throws B2BException
    {
    	if(skipLogFilter(repo)) return;
        String dbType = dbaccess.getDBType();
        String mainTableStmt = "DELETE FROM " + TEMP_TABLE;
        StringBuffer bf = new StringBuffer(mainTableStmt);
        // JDBCUtil adds a vendor-specific NOLOCK hint right after the table name, where the
        // database type calls for one, before the WHERE clause is appended.
        JDBCUtil.appendNOLOCKHint(dbType, bf);
        mainTableStmt = bf.toString();
        bf.append(" WHERE SID=? OR ");
        if (JDBCUtil.isDB(dbType, "Oracle")) {
            bf.append(COL_EXPIRE).append(" < SYSTIMESTAMP");
        }
        else if (JDBCUtil.isDB(dbType, "MySQL")||JDBCUtil.isDB(dbType,"DB2")) {
            bf.append(COL_EXPIRE).append(" < CURRENT_TIMESTAMP");
        }
        else if (JDBCUtil.isDB(dbType, "Microsoft SQL Server")) {
            bf.append(COL_EXPIRE).append(" < CURRENT_TIMESTAMP");
        }
        else
            throw new RuntimeException("Unknown database type: " + dbType);

        String sql = bf.toString();
        DBConnectionEntry ce = dbaccess.getDBConnection();
        Connection con =ce.getConnection();
        boolean badConn = false;
        //关注多个方法连接多线程调用的关系！
        synchronized (con)
        {
            boolean autoCommit = true;
            PreparedStatement stmt = null;
            try
            {
                autoCommit = con.getAutoCommit();
                // Auto-commit is disabled for the delete and restored in the finally block, the
                // same pattern insertPartners uses.
                if (autoCommit) con.setAutoCommit(false);
                stmt = con.prepareStatement(sql);
                stmt.setString(1, sid);
                if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                    TracerFactory.dft().debug("UAC logfilter sql:" + sql);
                stmt.execute();
                con.commit();
            } catch (SQLException ex) {
                ex.printStackTrace();
                // SQL errors are printed and not rethrown, so the caller goes on to insert new
                // rows even when cleanup failed.
                badConn = maybeDealWithBadConn(ce, con, ex);
            } finally
            {
                try
                {
                    if (stmt != null) stmt.close();
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
                try
                {
                    if (autoCommit && !con.isClosed()) {
                        con.setAutoCommit(autoCommit);
                    }
                } catch (SQLException ex) {
                    ex.printStackTrace();
                }
            }
        }//sync con

        if (!badConn) dbaccess.freeDBConnection(ce);
    }

    /*
     If the error or the connection state shows that the connection is bad,
     hand it back to the pool as a bad connection.
     */
    private boolean maybeDealWithBadConn(DBConnectionEntry ce, Connection con, Exception e) throws B2BException {
        if (DBConnectionPoolManager.isBadConnection(e) ||
            DBConnectionPoolManager.isBadConnection(dbaccess.getDBType(), con)) {
            DBConnectionPoolManager.getInstance().freeBadConnection(ce);
            return true;
        }
        return false;
    }


    /**
     * Three-state result from the assignment: TRUE means granted, FALSE means denied, null means
     * undecided.
     */
    private Boolean canAccess(IPermAssignment perm)
    {
        return perm.canReadAuditLog();
    }

    private boolean isPositive(IPermAssignment perm)
    {
        return perm != null && Boolean.TRUE.equals(canAccess(perm));
    }

    private boolean isNull(IPermAssignment perm)
    {
        // A missing assignment counts as undecided, like one whose audit-log right is null.
        return perm == null || canAccess(perm) == null;
    }

    private boolean isNegative(IPermAssignment perm)
    {
        return perm != null && Boolean.FALSE.equals(canAccess(perm));
    }

    private boolean isALL(IPermAssignment perm)
    {
        // ALL is recognised by the target oid being the literal "ALL", not by a participant
        // lookup.
        return perm != null && "ALL".equals(perm.getTargetOid());
    }
}
