package com.tibco.ax.fw.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * DDL utility methods.
 *
 * @threadsafety Unconditionally thread safe.
 */
public class DDLUtil
{
    /**
     * Vendor keys returned by getDBVendor, which matches them by substring of the lower-cased
     * product name.
     */
    public static final String DB_SQLSERVER = "mssql";

    public static final String DB_ORACLE = "oracle";

    public static final String DB_MYSQL = "mysql";

    public static final String DB_HSQLDB = "hsqldb";

    public static final String DB_DB2 = "db2";

    /**
     * Test if a connection is established to database.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *            There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     *
     * @throws SQLException
     *             any underlying SQL exception.
     */
    public static void testConnection(String jdbcDriver, String jdbcUrl, String user, String password)
        throws SQLException
    {
        // Opens and at once closes a connection, so success only means the parameters work.
        // Non-SQL failures are rewrapped as an SQLException carrying just the message, and the
        // original stack trace is lost.
        Connection con  = null;
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password)

            ;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            // If createConnection threw, con is still null. The NullPointerException from close is
            // swallowed here, so the first exception is the one that propagates.
            try { con.close(); } catch (Exception e) {}
        }
    }

    /**
     * Get database vendor name.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     *
     * @return one of the constants this class defined, or null if the vendor is not recognized.
     * @throws SQLException
     *             any underlying SQL exception.
     */
    public static String getDBVendor(String jdbcDriver, String jdbcUrl, String user, String password)
        throws SQLException
    {
        Connection con  = null;
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);

            DatabaseMetaData md = con.getMetaData();
            String db = md.getDatabaseProductName().toLowerCase();
            // Order matters: the first substring hit wins. An unrecognized product returns null
            // rather than throwing.
            if(db.indexOf("microsoft") >= 0) {
                return DB_SQLSERVER;
            } else if(db.indexOf("hsql") >= 0) {
                return DB_HSQLDB;
            } else if(db.indexOf("oracle") >= 0) {
                return DB_ORACLE;
            } else if(db.indexOf("mysql") >= 0) {
                return DB_MYSQL;
            } else if(db.indexOf("db2") >= 0) {
                return DB_DB2;
            } else {
                return null;
            }
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            try { con.close(); } catch (Exception e) {}
        }
    }

    /**
     * Get database major version.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     *
     * @return database major version.
     * @throws SQLException
     *             any underlying SQL exception.
     */
    public static int getDBMajorVersion(String jdbcDriver, String jdbcUrl, String user, String password)
        throws SQLException
    {
        Connection con  = null;
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);

            DatabaseMetaData md = con.getMetaData();
            return md.getDatabaseMajorVersion();
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            try { con.close(); } catch (Exception e) {}
        }
    }

    /**
     * Copy an internal resource path to a file.
     *
     * @rcPath
     *             The internal resource name for the file content.
     *             The content should have the tag separator line started with "--:".
     * @fp
     *             The file to be written.
     * @throws IOException
     *             any IO exception.
     */
    public static void ddlToFile(String rcPath, File fp)
        throws IOException
    {
        OutputStream out = null;
        try {
            out = new FileOutputStream(fp);
            // The resource is looked up through the class loader of fp's runtime class, not the
            // caller's. For a plain File that is the bootstrap loader, which getClassLoader
            // reports as null.
            ddlToStream(rcPath, out, fp.getClass().getClassLoader());
        } finally {
            // out is still null if the FileOutputStream could not be opened. The resulting
            // NullPointerException is swallowed here.
            try { out.close(); } catch (Exception e) {}
        }
    }

    /**
     * Write the content of an internal resource path to a OutputStream.
     *
     * @rcPath
     *             The resource path for the content resource.
     *             The content should have the tag separator line started with "--:".
     * @out
     *             The OutputStream to be written.
     * @ldr
     *             The classloader for the resource path.
     * @throws IOException
     *             any IO exception.
     */
    public static void ddlToStream(String rcPath, OutputStream out, ClassLoader ldr)
        throws IOException
    {
        // getBytes uses the platform default charset, so non-ASCII DDL depends on the JVM
        // encoding. A null rcPath writes zero bytes, because getResource returns an empty string.
        out.write(getResource(rcPath, ldr).getBytes());
        out.flush();
    }

    /**
     * Run the DDL supplied by a resolver on a database.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param dbVendorHint
     *            Database vendor hint passed to the resolver.
     * @param res
     *            The resolver providing the database DDL content.
     *            The content should have the tag separator line started with "--:".
     * @throws SQLException
     *             any underlying SQL exception.
     */
    public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password
                               , String dbVendorHint, DBDDLResolver res )
        throws SQLException
    {
        // The resolver's result is passed through unchanged as the DDL text.
        loadDDL(jdbcDriver, jdbcUrl, user, password, res.resolve(jdbcDriver, jdbcUrl, user, password, dbVendorHint));
    }

    /**
     * Run DDL in a database file.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param fp
     *            File containing the database DDL.
     *            The content should have the tag separator line started with "--:".
     * @throws SQLException
     *             any underlying SQL exception.
     * @throws IOException
     *             IO error reading the file.
     */
    public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password, File fp)
        throws IOException, SQLException
    {
        InputStream inp = null;
        try {
            inp = new FileInputStream(fp);
            loadDDL(jdbcDriver, jdbcUrl, user, password, inp);
        } finally {
            MiscUtil.safeClose(inp);
        }
    }

    /**
     * Run embedded DDL in the input stream.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param inp
     *            Input stream of database DDL.
     *            The content should have the tag separator line started with "--:".
     * @throws SQLException
     *             any underlying SQL exception.
     * @throws IOException
     *             IO error reading the stream.
     */
    public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password, InputStream inp)
        throws IOException, SQLException
    {
        // The whole stream is read into memory and decoded with the platform default charset.
        loadDDL(jdbcDriver, jdbcUrl, user, password, new String(CompressionUtil.getBytesFromStream(inp)));
    }

    /**
     * Run embedded DDL.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param ddl
     *            Content of the database DDL.
     *            The content should have the tag separator line started with "--:".
     *
     * @throws SQLException
     *             any underlying SQL exception.
     */
    public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password
                               , String ddl)
        throws SQLException
    {
        loadDDL(jdbcDriver, jdbcUrl, user, password, ddl, false);
    }

    /**
     * Run embedded DDL.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param ddl
     *            Content of the database DDL.
     *            The content should have the tag separator line started with "--:".
     * @param ignoreSQLException
     *            Do not blow out if SQLException, just continue.
     *
     * @throws SQLException
     *             any underlying SQL exception.
     */
    public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password
                               , String ddl, boolean ignoreSQLException)
        throws SQLException
    {
        Connection con  = null;
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);

            // DDL containing the (SEQNOCONT) marker gets a sequence value substituted before it
            // runs. The query uses DB2 syntax (NEXTVAL FOR and syscat.sequences).
            if(ddl.contains("(SEQNOCONT)")){
              // get the current sequence number.
              Map currSeqNo = MiscUtil.newNocaseMap();
              String getSeqNoSQL = "SELECT NEXTVAL for BCAUDIT_TABLE$BININDEX FROM syscat.sequences WHERE SEQNAME = 'BCAUDIT_TABLE$BININDEX'";
              // firstRow opens its own connections. Each pass through here also advances the
              // sequence by one.
              currSeqNo = firstRow(jdbcDriver, jdbcUrl, user, password, getSeqNoSQL);
              // replace the sequence marker with the current sequence number.
              String replaceTarget = "(SEQNOCONT)";
              // String.replace replaces every occurrence of the target text, not only the first
              // one.
              ddl = ddl.replace(replaceTarget, currSeqNo.get(Integer.valueOf(1)).toString());
            }//end if

            // Statements run on this connection, not on the ones firstRow opened.
            if (con != null)
                loadDDL(con, ddl, ignoreSQLException);
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            try { con.close(); } catch (Exception e) {}
        }
    }

    /**
     * Check if a table exist in the database.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param table
     *            The table to check.
     * @return true if the table exists in the database,
     *         false otherwise or if looking it up fails with an SQL exception.
     * @throws SQLException
     *             if the connection cannot be established.
     */
    public static boolean tableExists(String jdbcDriver, String jdbcUrl, String user, String password, String table)
        throws SQLException
    {
        // Connection failures surface here as SQLException. After this point, an SQL error during
        // the lookup yields false.
        testConnection(jdbcDriver, jdbcUrl, user, password);
        Connection con  = null;
        ResultSet res = null;
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);

            // getColumns takes a LIKE pattern, so '_' and '%' in the name act as wildcards.
            // Catalog and schema are unrestricted, so a same-named table in any schema counts. The
            // name is upper-cased, so only tables stored under an upper-case name match.
            res = con.getMetaData().getColumns(null, null, table.toUpperCase(), null);
            return (res != null && res.next()) ? true : false;
        } catch (SQLException e) {
            return false;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            try { res.close(); } catch (Exception e) {}
            try { con.close(); } catch (Exception e) {}
        }
    }


    /**
     * Check if a row exists in the table.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param table
     *            The table to check.
     * @return true if the row exists in the table,
     *         false if the row doesn't exist in the table or the query fails with an SQL exception.
     */
    public static boolean rowExists(String jdbcDriver, String jdbcUrl, String user, String password,
                                    String table)
        throws SQLException
    {
        testConnection(jdbcDriver, jdbcUrl, user, password);
        // The table text is inserted verbatim with no quoting added.
        String sql = "SELECT COUNT(*) FROM " + table;

        Connection con  = null;
        Statement stm = null;
        ResultSet res = null;
        boolean ok = false;
        BCTrace tracer = TracerFactory.dft();
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);

            stm = con == null ? null : con.createStatement();
            // SQL is logged only when debug tracing is on and the system property
            // bc.repo.db.sql.log equals "true", ignoring case.
            if(tracer.isDebug() && "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                tracer.debug(sql);
            res = stm == null ? null : stm.executeQuery(sql);
            // A missing result or an empty result counts as zero rows.
            int count = (res != null && res.next()) ? res.getInt(1) : 0;
            return count > 0;
        } catch (SQLException e) {
            // Any SQL error, including a missing table, reads as "no rows".
            return false;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            if(res != null) try { res.close(); } catch (Exception e) {}
            try { stm.close(); } catch (Exception e) {}
            try { con.close(); } catch (Exception e) {}
        }
    }

    /**
     * One fast way to get a first available row of the result set as a java Map.
     *
     * @param jdbcDriver jdbcUrl user password
     *            Database connection parameters.
     *      There are parameters supported by DBConnectionPoolManager or standard DriverManager.
     * @param sql
     *            The valid SQL statement.
     * @return The returned Map object contains the first row record as column_name->column_value combination.
     *         With the column_name as the key, and column_value as the object.
     *         The Map is empty if no row is found.
     */
    public static Map firstRow(String jdbcDriver, String jdbcUrl, String user, String password,
                               String sql)
        throws SQLException
    {
        testConnection(jdbcDriver, jdbcUrl, user, password);
        Map ret = MiscUtil.newNocaseMap();

        Connection con  = null;
        Statement stm = null;
        ResultSet res = null;
 		BCTrace tracer = TracerFactory.dft();
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);

            stm = con == null ? null : con.createStatement();
            if(tracer.isDebug() && "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
                tracer.debug(sql);
            res = stm == null ? null : stm.executeQuery(sql);
            if(res != null && res.next()) {
                ResultSetMetaData me = res.getMetaData();
                int cnt = me.getColumnCount();
                // JDBC columns are 1-based, hence pos = i + 1. Only the first row is read. A later
                // column with the same name overwrites the earlier value.
                for(int i = 0; i < cnt; i++) {
                    int pos = i + 1;
                    ret.put(me.getColumnName(pos), res.getObject(pos));
                }//end for
            }//end if
            return ret;
        } catch (SQLException e) {
            throw e;
        } catch (Exception e) {
            throw new SQLException(e.getMessage());
        } finally {
            if(res != null) try { res.close(); } catch (Exception e) {}
            try { stm.close(); } catch (Exception e) {}
            try { con.close(); } catch (Exception e) {}
        }
    }       //firstRow

    /**
     * Run embedded DDL with database case handling.
     *
     * @con
     *            A valid sql DB Connection
     * @ddl
     *            Content of the database DDL.
     *            The content should have the tag separator line started with "--:".
     *
     * @throws SQLException
     *             any underlying SQL exception.
     */
    private static void loadDDL(Connection con, final String ddl, boolean ignoreSQLException)
        throws SQLException
    {
        // Each segment between "--:" markers is run as one statement after surrounding whitespace
        // is stripped.
        String[] lines = StringUtils.stripAll(splitDDL(ddl));
        Statement stmt = null;
        Exception ee = null;
        boolean dbg = false;
        BCTrace tracer = TracerFactory.dft();
        if(tracer.isDebug() && "true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log")))
            dbg = true;

        DatabaseMetaData dm;
        try {
            // Autocommit makes each statement commit on its own, so a later failure does not undo
            // earlier statements. The rollback in the finally block applies only if autocommit was
            // found off.
            con.setAutoCommit(true);
            if ((dm = con.getMetaData()) == null)
                throw new SQLException("Failed to load database metadata");

            // check for MYSQL database for handling engine types
            String db = dm.getDatabaseProductName().toLowerCase();
            boolean isMySQL = false;
            if(db.indexOf("mysql") >=0)
                isMySQL = true;

            for (int i = 0; i < lines.length; i++) {
                String ln = lines[i];
                // Empty segments and lone GO batch separators are skipped.
                if (StringUtils.isNotEmpty(ln) && !"GO".equalsIgnoreCase(ln)) {
                    try {
                        // Leading and trailing semicolons are removed because some drivers,
                        // Oracle's among them, reject a terminator in executeUpdate text.
                        ln = StringUtils.stripEnd(
                            StringUtils.stripStart(ln.trim(), ";"), ";");

                        // replace database engine types
                        if(isMySQL && ln.contains("TYPE=INNODB"))
                            ln = ln.replace("TYPE=INNODB", "ENGINE=INNODB");
                        else if(isMySQL && ln.contains("Type=INNODB"))
                            ln = ln.replace("Type=INNODB", "ENGINE=INNODB");
                        else if(isMySQL && ln.contains("Type=InnoDB"))
                            ln = ln.replace("Type=InnoDB", "ENGINE=INNODB");

                        if(dbg)
                            tracer.debug(ln);
                        // A fresh statement is used for each segment. It is closed and nulled in
                        // the inner finally so the outer finally does not close it again.
                        stmt = con.createStatement();
                        stmt.executeUpdate(ln);
                    } //try
                    catch (SQLException e) {
                          // With ignoreSQLException set, the failure is only traced in debug mode
                          // and the next segment runs.
                          if (ignoreSQLException) {
                              if(dbg)
                                  tracer.debug("Failed to load metadata: " + e.getMessage());
                          } //ignoreSQL
                          else {
                              // Returns normally for the tolerated Oracle and DB2 codes. Any other
                              // error is rethrown and ends the loop.
                              maybeContinue(dm.getDatabaseProductName(), e);
                           } //else
                    } //catch
                    finally {
                        try {
                            stmt.close();
                        } catch (Exception e) {}
                        stmt = null;
                    }
                } //if
            } //for
        } //try
        catch (SQLException e) {
            // Records the failure so the finally block knows to roll back.
            ee = e;
            throw e;
        } finally {
            try {
                if (ee != null && !con.getAutoCommit())
                    con.rollback();
            } catch (Exception e) {}
            try {
                stmt.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Split DDLs in the embeded SQL
     *
     * @ddl
     *            Content of the database DDL.
     * @return a string array split by section markers "--:" 
     */
    private static String[] splitDDL(final String ddl)
    {
        return ddl.split("--:");
    }

    /**
     * Oracle designs to terminate at every single error, incompatible with other DBs,
     * so decided to continue for a short list of "no table" errors,
     * change this behavior in the future if this doesn't work
     *
     * Returns true if the error can be ignored, throw the SQLException otherwise
     */
    private static boolean maybeContinue(String db, SQLException e)
        throws SQLException
    {
        // Only Oracle and DB2 errors can be tolerated; any other product rethrows at once. The
        // code comes from a wrapped SQLException cause when there is one, otherwise from e itself.
        db = db.toLowerCase();
        boolean oracle = db.indexOf("oracle") >=0;
        boolean db2 = db.indexOf("db2") >=0;
        if( ! (oracle || db2) ) throw e;
        Throwable t = e.getCause();
        SQLException ee = e;
        if(t instanceof SQLException)
            ee = (SQLException) t;
        int ec = ee.getErrorCode();
        // The listed codes continue. Anything else rethrows the original e, not its cause.
        if(oracle && (942 == ec || 1418 == ec || 2289 == ec || 0 == ec ))
            return true;
        else
        if(db2 && -204 == ec)
            return true;
        else
            throw e;
    }

    /**
     * Get the contents of a resource
     *
     * @rcPath
     *             The resource path for the content resource.
     *             The content should have the tag separator line started with "--:".
     *
     * @cld
     *             The classloader for the resource path.
     * @return The resource path content string.
     */
    private static String getResource(String rcPath, ClassLoader cld)
    {
        // A null rcPath yields "", so callers write or run nothing.
        String ret = "";
        if (rcPath != null)
            ret  = MiscUtil.resource2String(rcPath, cld);
        return ret;
    }
}
