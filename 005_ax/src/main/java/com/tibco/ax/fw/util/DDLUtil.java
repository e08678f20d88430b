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
 * Holds constants and utilities for DDL.
 */
public class DDLUtil {

	// Supported database vendors
	
	public static final String DB_SQLSERVER = "mssql";
	
	public static final String DB_ORACLE = "oracle";
	
	public static final String DB_MYSQL = "mysql";
	
	public static final String DB_HSQLDB = "hsqldb";
	
	public static final String DB_DB2 = "db2";
	
	
	/**
	 * Tests login credential.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * 
	 * @throws SQLException
	 */
	public static void testConnection(String jdbcDriver, String jdbcUrl, String user, String password) throws SQLException {
		Connection con = null;
		
		try {
			// Only checks that a connection can be opened. The connection is closed at once, and
			// close failures are ignored. Non-SQL failures are rethrown as SQLException with the
			// message only.
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);
		} catch (SQLException se) {
			throw se;
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		finally {
			try {
				con.close();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Gets vendor hint from given JDBC connection parameters.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * 
	 * @throws SQLException
	 */
	public static String getDBVendor(String jdbcDriver, String jdbcUrl, String user, String password)
        throws SQLException {
		Connection con = null;
		
		try {
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);
			
			DatabaseMetaData md = con.getMetaData();
			
			// The substrings are checked in order and the first match wins. A product name
			// matching none of them yields null.
			String db = md.getDatabaseProductName().toLowerCase();
			
			if (db.indexOf("microsoft") >= 0) {
				return DB_SQLSERVER;
			}
			else if (db.indexOf("hsql") >= 0) {
				return DB_HSQLDB;
			}
			else if (db.indexOf("oracle") >= 0) {
				return DB_ORACLE;
			}
			else if (db.indexOf("mysql") >= 0) {
				return DB_MYSQL;
			}
			else if (db.indexOf("db2") >= 0) {
				return DB_DB2;
			}
			
			return null;
		}
		catch (SQLException se) {
			throw se;
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		finally {
			try {
				con.close();
			}
			catch (Exception e) {}
		}
	}
	
	/**
	 * Get database version.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * 
	 * @throws SQLException
	 */
	public static int getDBMajorVersion(String jdbcDriver, String jdbcUrl, String user, String password)
	        throws SQLException {
	    Connection con = null;
        
        try {
            con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);
            
            DatabaseMetaData md = con.getMetaData();
            
            // The connection is opened only to read metadata. It is closed again in the finally
            // block.
            return md.getDatabaseMajorVersion();
        }
        catch (SQLException se) {
            throw se;
        }
        catch (Exception e) {
            throw new SQLException(e.getMessage());
        }
        finally {
            try {
                con.close();
            }
            catch (Exception e) {}
        }
	}
		
	/**
	 * Writes DDL contents of given resource path to a file.
	 * 
	 * @param resourcePath Resource path
	 * @param fp File where DDL is written
	 * 
	 * @throws IOException
	 */
	public static void ddlToFile(String resourcePath, File fp) throws IOException {
		OutputStream out = null;
		
		try {
			ddlToStream(resourcePath, out = new FileOutputStream(fp), fp.getClass().getClassLoader());
		}
		finally {
			try {
				out.close();
			}
			catch (Exception e) {}
		}
    }
	
	/**
	 * Writes DDL contents as OutputStream out of given resource path.
	 * 
	 * @param resourcePath Resource path
	 * @param out Where DDL is written
	 * @param ldr Class loader
	 * 
	 * @throws IOException
	 */
	public static void ddlToStream(String resourcePath, OutputStream out, ClassLoader ldr) throws IOException {
		// Writes the whole resource in one call. A null resourcePath gives an empty write, not an
		// error.
		out.write(getResource(resourcePath, ldr).getBytes());
		out.flush();
	}
	
	/**
	 * Creates necessary database table schemas.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param dbVendorHint Database vendor hint
	 * @param res DB DDL resolver
	 * 
	 * @throws SQLException
	 */
	public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password, String dbVendorHint, DBDDLResolver res)
		throws SQLException {
		
		// The resolver picks the DDL file for the hint and connection. It is then loaded with the
		// same credentials.
		loadDDL(jdbcDriver, jdbcUrl, user, password, res.resolve(jdbcDriver, jdbcUrl, user, password, dbVendorHint));
	}
	
	/**
	 * Creates necessary database table schemas.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param fp DDL script
	 * 
	 * @throws SQLException, IOException
	 */
	public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password, File fp)
		throws IOException, SQLException {
		InputStream inp = null;
		
		try {
			inp = new FileInputStream(fp);
			
			loadDDL(jdbcDriver, jdbcUrl, user, password, inp);
		}
		finally {
			MiscUtil.safeClose(inp);
		}
	}
	
	/**
	 * Creates necessary database table schemas.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param inp DDL script
	 * 
	 * @throws SQLException, IOException
	 */
	public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password, InputStream inp)
		throws IOException, SQLException {
		// The stream is read to its end and decoded with the platform default charset.
		loadDDL(jdbcDriver, jdbcUrl, user, password, new String(CompressionUtil.getBytesFromStream(inp)));
	}
	
	/**
	 * Creates necessary database table schemas.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param ddl Script
	 * 
	 * @throws SQLException
	 */
	public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password, String ddl)
		throws SQLException {
		// Strict mode: a failing statement aborts the load unless maybeContinue tolerates it.
		loadDDL(jdbcDriver, jdbcUrl, user, password, ddl, false);
	}	
	
	/**
	 * Creates necessary database table schemas.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param ddl Script
	 * @param ignoreSQLException Specifies whether SQL exception is ignored
	 * 
	 * @throws SQLException
	 */
	public static void loadDDL(String jdbcDriver, String jdbcUrl, String user, String password, String ddl, boolean ignoreSQLException)
		throws SQLException {
		Connection con = null;
		
		try {
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);
			
			// A null connection means nothing is executed and no error is raised.
			if (con != null) {
				loadDDL(con, ddl, ignoreSQLException);
			}
		}
		catch (SQLException se) {
			throw se;
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		finally {
			try {
				con.close();
			}
			catch (Exception e) {}
		}
	}	
	
	/**
	 * Checks whether given table exists in the database.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param table Table name
	 * 
	 * @throws SQLException
	 */
	public static boolean tableExists(String jdbcDriver, String jdbcUrl, String user, String password, String table)
		throws SQLException {
		// Connection failures are thrown here. SQL errors in the lookup below are swallowed and
		// give false.
		testConnection(jdbcDriver, jdbcUrl, user, password);
		
		Connection con = null;
		ResultSet res = null;
		
		try {
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);
			DatabaseMetaData md = con.getMetaData();
			
			// The name is upper-cased before the metadata lookup. Null catalog and schema search
			// every schema. Any column row means the table exists.
			res = md.getColumns(null, null, table.toUpperCase(), null);
			
			return (res != null && res.next());
		}
		catch (SQLException se) {
			
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		finally {
			try {
				res.close();
			}
			catch (Exception e) {}
			
			try {
				con.close();
			}
			catch (Exception e) {}
		}
		
		return false;
	}
	
	/**
	 * Checks whether any row in given table exists in the database.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param table Table name
	 * 
	 * @throws SQLException
	 */
	public static boolean rowExists(String jdbcDriver, String jdbcUrl, String user, String password, String table)
		throws SQLException {
		// Connection failures are thrown here. A failing COUNT query only returns false.
		testConnection(jdbcDriver, jdbcUrl, user, password);
		
		// The table name is placed into the SQL text as given.
		String sql = "SELECT COUNT(*) FROM " + table;
		
		Connection con = null;
		Statement stmt = null;
		
		boolean ok = false;
		BCTrace tracer = TracerFactory.dft();
		
		try {
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);
			stmt = con == null ? null : con.createStatement();

			// SQL is logged only when debug tracing is on and system property bc.repo.db.sql.log
			// is "true".
			if (tracer.isDebug()) {
				if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"))) {
					tracer.debug(sql);
				}
			}

			ResultSet res = stmt == null ? null : stmt.executeQuery(sql);
			// No row, or a count of 0, both give false.
			int ret = ((res != null) && res.next()) ? res.getInt(1) : 0;

			return ret > 0;
		}
		catch (SQLException e) {
			
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		finally {
			try {
				stmt.close();
			}
			catch (Exception e) {}
			
			try {
				con.close();
			}
			catch (Exception e) {}
		}
		
		return false;
	}
	
	/**
	 * Gets first row from given SQL.
	 * 
	 * @param jdbcDriver JDBC driver
	 * @param jdbcUrl JDBC URL
	 * @param user Valid login
	 * @param password Password
	 * @param sql select SQL
	 * 
	 * @throws SQLException
	 */
	public static Map firstRow(String jdbcDriver, String jdbcUrl, String user, String password, String sql)
		throws SQLException {
		testConnection(jdbcDriver, jdbcUrl, user, password);
		
		// An empty map is returned when the query yields no rows. Only the first row is read.
		Map ret = MiscUtil.newNocaseMap();
		Connection con = null;
		Statement stmt = null;
		BCTrace tracer = TracerFactory.dft();
		
		try {
			con = DBConnectionPoolManager.createConnection(jdbcDriver, jdbcUrl, user, password);
			stmt = con == null ? null : con.createStatement();

			if (tracer.isDebug()) {
				if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"))) {
					tracer.debug(sql);
				}
			}

			ResultSet res = stmt == null ? null : stmt.executeQuery(sql);

			if ((res != null) && res.next()) {
				ResultSetMetaData me = res.getMetaData();
				int cnt = me.getColumnCount();
				
				for (int i = 0; i < cnt; i++) {
					// JDBC column indexes are 1-based, so i + 1.
					ret.put(me.getColumnName(i + 1), res.getObject(i + 1));
				}
			}

			return ret;
		}
		catch (SQLException se) {
			throw se;
		}
		catch (Exception e) {
			throw new SQLException(e.getMessage());
		}
		finally {
			try {
				stmt.close();
			}
			catch (Exception e) {}
			
			try {
				con.close();
			}
			catch (Exception e) {}
		}
	}
	
	
	/**
	 * Runs each "--:"-separated chunk as its own statement. Each chunk gets a fresh Statement,
	 * closed right after. Auto-commit is on, so each statement commits by itself.
	 */
	private static void loadDDL(Connection con, String ddl, boolean ignoreSQLException)
	    throws SQLException {
        String lines[] = StringUtils.stripAll(splitDDL(ddl));
        Statement stmt = null;
        SQLException ee = null;
        boolean dbg = false;
        BCTrace tracer = TracerFactory.dft();
        
        if (tracer.isDebug()) {
            if ("true".equalsIgnoreCase(System.getProperty("bc.repo.db.sql.log"))) {
                dbg = true;
            }
        }
        
        try {
            con.setAutoCommit(true);
            DatabaseMetaData dm;
            
            if ((dm = con.getMetaData()) == null) {
                throw new SQLException("Failed to load database metadata");
            }
            
            String db = dm.getDatabaseProductName().toLowerCase();
            boolean isMySQL = false;
            
            if (db.indexOf("mysql") >= 0) {
                isMySQL = true;
            }
            
            for (int i = 0; i < lines.length; ++i) {
                String ln = lines[i];
                
                if (StringUtils.isNotEmpty(ln)) {
                    // A bare GO line is skipped and never sent to the driver.
                    if ("GO".equalsIgnoreCase(ln)) {
                        // SQL Server batch delimiter
                        continue;
                    }
                    
                    try {
                        // Leading and trailing semicolons are stripped from each statement.
                        // Example: ";CREATE TABLE T (A INT);" becomes "CREATE TABLE T (A INT)".
                        ln = StringUtils.stripEnd(StringUtils.stripStart(ln.trim(), ";"), ";");
                        
                        // For MySQL, the storage clause is rewritten to ENGINE=INNODB. Because of
                        // the else-if chain, at most one spelling is replaced per statement.
                        if (isMySQL && ln.contains("TYPE=INNODB")) {
                            ln = ln.replace("TYPE=INNODB", "ENGINE=INNODB");
                        }
                        
                        else if (isMySQL && ln.contains("Type=INNODB")) {
                            ln = ln.replace("Type=INNODB", "ENGINE=INNODB");
                        }
                        
                        else if (isMySQL && ln.contains("Type=InnoDB")) {
                            ln = ln.replace("Type=InnoDB", "ENGINE=INNODB");
                        }
                        
                        if (dbg) {
                            tracer.debug(ln);
                        }
                        
                        (stmt = con.createStatement()).executeUpdate(ln);
                    }
                    catch (SQLException e) {
                        // In lenient mode every SQL error is skipped. A message is traced only in
                        // SQL-debug mode.
                        if (ignoreSQLException) {
                            if (dbg) {
                                tracer.debug("Failed to load metadata: " + e.getMessage());
                            }
                            
                            continue;
                        }
                        
                        // If this returns instead of throwing, the loop goes on to the next
                        // statement. If it throws, the load stops.
                        maybeContinue(dm.getDatabaseProductName(), e);
                    }
                    finally {
                        try {
                            stmt.close();
                        }
                        catch (Exception e) {}
                        
                        // Cleared so the outer finally does not close the same Statement twice.
                        stmt = null;
                    }
                }
            }
        }
        catch (SQLException se) {
            throw (ee = se);
        }
        finally {
            try {
                // Rollback is tried only when a SQLException escaped the loop. Its own failure is
                // ignored so the original exception still propagates.
                if (ee != null) {
                    con.rollback();
                }
            }
            catch (Exception e) {}
            
            try {
                stmt.close();
            }
            catch (Exception e) {}
        }
	}
	
	private static String[] splitDDL(String ddl) {
		// Example: "CREATE A--:CREATE B" gives ["CREATE A", "CREATE B"]. Empty chunks are skipped
		// by the caller.
		return ddl.split("--:"); // DDL delimiter
	}
	
	private static boolean maybeContinue(String db, SQLException e) throws SQLException {
		db = db.toLowerCase();
    	
    	boolean oracle = (db.indexOf("oracle") >= 0);
    	boolean db2 = (db.indexOf("db2") >= 0);
    	
    	// Only Oracle and DB2 can tolerate errors. Every other product rethrows at once.
    	if (!oracle && !db2) {
    		throw e;
    	}
    	
    	Throwable t = e.getCause();
    	
    	SQLException ee = e;
    	
    	// When the driver wraps the real error, the wrapped SQLException's error code is checked
    	// instead.
    	if (t instanceof SQLException) {
    		ee = (SQLException)t;
    	}
    	
    	int ec = ee.getErrorCode();
    	
    	// Only these listed vendor codes are tolerated. Any other code rethrows the original
    	// exception.
    	if ((oracle && (942 == ec || 1418 == ec || 2289 == ec || 0 == ec)) || (db2 && -204 == ec)) {
    		return true;
    	}
    	
		throw e;    	
	}
	
	private static String getResource(String resourcePath, ClassLoader cld) {
		String ret = "";
		
		if (resourcePath != null) {
			// Used only for a non-null path, so callers always get a String.
			ret = MiscUtil.resource2String(resourcePath, cld);
		}
		
		return ret;
	}
}
