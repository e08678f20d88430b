package com.tibco.ax.fw.util;

import com.tibco.ax.fw.db.JDBCUtil;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.commons.lang.ObjectUtils;

/**
 * This class is a Connection Pool Class with the ability to contain multiple connections
 */
class DBConnectionPool {
	private int checkedOut;
	private Vector freeConnections = new Vector();
	private Vector connectionEntries = new Vector();
	private int maxConn; // Max number of connections that can be created. 0 implies unlimitted connections
	private String name;
	private String password;
	private String URL;
	private String user;
	private String dbDriver;
	private int mMaxRetry=1;
	private int mSleepTimeBetweenRetry=1000; // in milliseconds
	private String CONNECTION_HOLDER_NAME_UNKNOWN="UNKNOWN";
	private String CONNECTION_HOLDER_NAME_UNASSIGNED="UNASSIGNED";
	private static final long ALLOWED_IDLE_WINDOW=1000*60*30;
	
    /**
     * Creates new connection pool 
     * 
     * @param name Name of the connection pool
     * @param URL Database url 
     * @param user Database username
     * @param password Database password
     * @param maxConn Maximum number of connections supported
     * @param maxRetry Maximum number of retries for connection failures
     * @param sleepIntervalBetweenRetry Time in milliseconds between two retries
     * @throws Exception An exception occured while creating conection
     */
    protected DBConnectionPool(String name, String URL, String user, String password, int maxConn,int maxRetry, int sleepIntervalBetweenRetry)throws Exception {
        this.name = name;
        this.URL = URL;
        this.user = user;
		// A null password is stored as "" so that this.password.equals in
		// updateConnectionParameters has a non-null receiver.
		if(null == password) {
			this.password ="";
		} else {
			this.password = password;
		}
        this.maxConn = maxConn;  
        mMaxRetry = maxRetry;
        mSleepTimeBetweenRetry = sleepIntervalBetweenRetry;     
    }
    
	
	/**
	 * Set the maximum allowed connections. If this number is less or equal to zero
	 * would be reset to default number (8). Ensures that new number can actually be used but does not
	 * terminate existing connections.
	 * 
	 * @param c
	 */
	public void setMaxConn( int c ) {
	    // Zero also becomes 8, so unlimited (0) can only come from the constructor.
	    maxConn = (c <= 0) ? 8 : c;
	}

	/**
	 * Checks whether the objects reference the same thing. If both are not <code>DBConnectionPool</code>
	 * or either is null, return false. Will compare the following
	 * fields: user, password, URL, dbDriver and maxConn.   
	 * 
	 * @param obj
	 * @return
	 */
	public boolean equals(Object obj) {
	    if( obj instanceof DBConnectionPool ) {
	        DBConnectionPool p = (DBConnectionPool)obj;
	        // The pool name is not compared, so two pools with different names but equal settings
	        // are equal.
	        if(  ObjectUtils.equals(user, p.user) && 
	                ObjectUtils.equals(password, p.password) && 
	                ObjectUtils.equals(URL, p.URL) &&
	                ObjectUtils.equals(dbDriver, p.dbDriver) &&
	                (maxConn == p.maxConn )) {
	            return true; 
	        } 
	        
	    }
	    return false;
	}
	
	public String toString() {
	    return new StringBuilder("url=").append(URL).append(", maxconn=").append(maxConn).toString();
	}
	
    /**
     * Allocate the next available connection from pool or allocate a new connection if allowed by max connection setting.
     * 
     * @param timeout Time to wait for an allocatable connection.
     * @return
     * @throws Exception
     */
    public DBConnectionEntry getConnection(long timeout) throws Exception {
        DBConnectionEntry connectionEntry = null;
        boolean newConnectionAllocated = false;
        Connection con = null;

        // This drops free connections when the last access was 30 minutes or more ago (1000*60*30
        // = 1,800,000 ms) or lies in the future, so stale sessions are not handed out.
        if (idledForTooLong()) {
        	TracerFactory.getTracer().debug(String.format("DBConnectionPool::getConnection >> idledForTooLong!"));
        	dropAll();
        }
       
        // Callers must hold this pool's monitor, as getConnection() does, because wait requires
        // it. The loop blocks only when no free entry exists and a nonzero maxConn is already
        // reached; freeConnection, freeBadConnection and release wake it with notifyAll.
        while ((freeConnections.size() <= 0) &&
                (maxConn != 0) &&
                (connectionEntries.size() >= maxConn)) {
            try {
            	if ( timeout < 0 ) {
				    wait();
				} else {
				    long startTime = (new Date()).getTime();
				    try {
				        wait(timeout);
				    }
				    catch (InterruptedException e) {
				        throw e;
				    }
				    // Elapsed time is measured from the start of this wait, not from the first
				    // request. A wake before the timeout that finds no free entry waits the full
				    // timeout again. For example, with timeout 5000 and a wake at 2000, the call
				    // may block up to 7000 ms in total.
				    if ((new Date()).getTime() - startTime >= timeout) {
				        TracerFactory.getTracer().debug("Connection request on connection pool" + name + "to database " + URL + " timed out.");
				        throw new Exception("connection request on connection pool " + name + " to database timed out");
				    }
				}
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw e;
            }
        }

        if (freeConnections.size() > 0) {
            connectionEntry = (DBConnectionEntry) freeConnections.firstElement();
            con = connectionEntry.getConnection();
            freeConnections.removeElementAt(0);
            // The holder name is UNKNOWN while an entry is checked out and UNASSIGNED while it is
            // free. getConnectionUsageStatus lists these names.
            connectionEntry.setConnectionHolderName(CONNECTION_HOLDER_NAME_UNKNOWN);
        } else {
            connectionEntry = makeNew();
            if ( connectionEntry !=null ) { // A new connection was created and allocated
              newConnectionAllocated = true;
            }
        } 
        //If a new connection is allocated then a check to ensure validity is unnecessary. 
        if (connectionEntry != null && !newConnectionAllocated && !assertValid(connectionEntry)) {
            freeBad(connectionEntry);
            dropAllFree();
            connectionEntry = makeNew();
        }
        m_markedAsLastAccessed=new Long(System.currentTimeMillis());
        return connectionEntry;
    }

    /**
     * Allocate the next available connection from pool or allocate a new connection if allowed by max connection setting.
     * 
     * @return
     * @throws Exception
     */
    public synchronized DBConnectionEntry getConnection() throws Exception {
        return getConnection(-1);  //-1 = block indefinitely on call to get connection
    }
    
	/**
	 * Create a new connection, busy 
	 * retries for the number of times mentioned in dbconfig with 
	 * the interval between two creation attempts set in dbconfig
	 * The sqlexception is thrown if it fails to create the connection
	 *  
	 * @return Connection A new connection to the database
	 * @throws SQLException
	 */
	private Connection newConnection() throws SQLException {	
		Connection con = null;;
		SQLException sqle=null;
		int connectionTryCount=0;
		// This makes at most mMaxRetry attempts and also sleeps after the last failed one. For
		// example, with 3 retries and 1000 ms there are up to three attempts and 3 s of sleep.
		// With mMaxRetry 0 or less no attempt is made, and the thrown message ends in "null".
		while(null == con && connectionTryCount < mMaxRetry) {
			connectionTryCount++;
			try {
				con = DBConnectionPoolManager.createConnection(null, URL , user , password );
			} catch (Exception e) {
				sqle = new SQLException(e.getMessage());
				try {
					Thread.sleep(mSleepTimeBetweenRetry);
				} catch (InterruptedException ie) {}
			}
		}
		if(null == con) {
			SQLException sqlex = new SQLException("Error creating connection to database. "+(null != sqle ? sqle.getMessage() : null));
			TracerFactory.getTracer().debug("Error creating connection to database on url : "+ URL);
			if(null != sqle) {
				// The last underlying failure is chained so its cause stays reachable from the
				// thrown exception.
				sqlex.setNextException(sqle);
			}
			throw sqlex;			
		}
		return con;
	}

    /**
     *  Close all the connections in use
     */
    public synchronized void release() {
        DBConnectionEntry connectionEntry = null;
        Enumeration allConnections = connectionEntries.elements();
        while (allConnections.hasMoreElements()) {
            connectionEntry = (DBConnectionEntry) allConnections.nextElement();
            Connection con = connectionEntry.getConnection();
            try {
                con.close();
            }
            catch (SQLException e) {
            }
        }
        freeConnections.removeAllElements();
        connectionEntries.removeAllElements();
        notifyAll();
    }

    /**
     * Check for validity of the connection supplied before returning it to the pool
     * Returns the connection to the pool if it is valid
     * @param connectionEntry
     */
    public synchronized void freeConnection(DBConnectionEntry connectionEntry) {
        if ( null == connectionEntry ) {
            return;
        }
        // Close bad connection instead of throwing it away
        if( !connectionEntry.isValidEntry() ) {
            Connection conn = connectionEntry.getConnection();
        	try {
			    conn.close();
			} catch (Exception e) {}
        	connectionEntries.remove(connectionEntry);        
        	notifyAll();
        	return;
        }
        // An entry freed twice is ignored, so it cannot appear twice in freeConnections.
        if (freeConnections.contains(connectionEntry)) {
            return;
        }
        // An entry the pool no longer tracks, for example after release(), is closed rather than
        // pooled.
        if (!connectionEntries.contains(connectionEntry)) {
        	try {
			    connectionEntry.getConnection().close();
			} catch (Exception e) {}
            return;
        }        
        connectionEntry.setConnectionHolderName(CONNECTION_HOLDER_NAME_UNASSIGNED);
        freeConnections.addElement(connectionEntry);
        notifyAll();
    }

    /**
     * Closes the bad connection.
     * 
     * @param connectionEntry Bad connection that needs to be closed  
     */
    public synchronized void freeBadConnection(DBConnectionEntry connectionEntry) {
        if (null == connectionEntry) {
            return;
        }        
    	try {
        	Connection badConnection = connectionEntry.getConnection();
        	badConnection.close();
		} catch (Exception e) {}
    	connectionEntries.remove(connectionEntry);
        checkedOut--;
        notifyAll();
    }
	/**
	 * Update the connection parameters with new values only it they have changed
	 * 
	 * @param dbUrl
	 * @param username
	 * @param password
	 */
	public synchronized void updateConnectionParameters(String dbUrl, String username, String password) {
		if (null == password) {
			password = "";
		}
		boolean equal = URL.equals(dbUrl) && user.equals(username) && this.password.equals(password);
		if (equal) {
			return;
		}
		URL = dbUrl;
		user = username;
		this.password = password;
		invalidate();
	}
	
    /** 
     * Invalidate the connection pool if parameter values have changed.
     * If any of the parameter set changes, it will end up calling invalidate()
     *  
     * @param driver
     * @param dbUrl
     * @param username
     * @param pwd
     * @param maxConnections
     * @return
     */
    public boolean invalidate( String driver, String dbUrl, String username, String pwd, int maxConnections ) {
        boolean needsUpdate = true;
        // Returns true when any value differs. A change only in driver or maxConnections updates
        // those fields but leaves open connections untouched, because updateConnectionParameters
        // invalidates only on a URL, user or password change.
        if( ObjectUtils.equals(dbDriver, driver) && ObjectUtils.equals(URL, dbUrl) && ObjectUtils.equals(user, username) && 
                ObjectUtils.equals(password, pwd) && maxConn == maxConnections ) {
            needsUpdate = false;
        } else {
	        // Like setMaxConn, a value of 0 or less becomes 8.
	        maxConn = ( maxConnections <= 0 ) ? 8 : maxConnections;            
	        dbDriver = driver;            
            updateConnectionParameters(dbUrl, username, pwd);
        }
        
        return needsUpdate;
    }
    
    /**
     * Marks all the connections as invalid so that the borrower is forced to close it rather than return
     * it back to the pool.
     * 
     * Scenario covered is when an administrator updates the database reference, which means all previously allocated connections
     * become invalid.
     * 
     * For connection that are in the pool, we just go ahead and close them.
     */
    
    public synchronized void invalidate() {
        // Checked-out entries are only flagged invalid. freeConnection closes them when they come
        // back. Free entries are closed now.
        Enumeration allConnections = connectionEntries.elements();
        while (allConnections.hasMoreElements()) {
            DBConnectionEntry connectionEntry = (DBConnectionEntry) allConnections.nextElement();
            connectionEntry.setValidEntry( false );
        }
        Enumeration allFreeConnections = freeConnections.elements();
        while( allFreeConnections.hasMoreElements() ) {
            DBConnectionEntry connectionEntry = (DBConnectionEntry) allFreeConnections.nextElement();
            Connection conn = connectionEntry.getConnection();
        	try {
			    conn.close();
			} catch (Exception e) {}
        	connectionEntries.remove(connectionEntry);
        }
        freeConnections.removeAllElements();       
        // A null last-access time makes idledForTooLong return false until the next getConnection.
        m_markedAsLastAccessed = null;        
    }
    
    protected void displayStatus(BCTrace bcTrace)
    {
    	bcTrace.trace(BCTraceLevel.DEBUG,"\n\n" + getConnectionUsageStatus());
    }
	  
    
    public String getConnectionUsageStatus() {

    	StringBuffer buf = new StringBuffer(512);

    	buf.append("Connection Pool name: ").append(name);
    	buf.append("\nURL: ").append(URL);
    	buf.append("\nUsername: ").append(user);    		
    	buf.append("\nMaximum connections: ").append(maxConn);		
    	buf.append("\nConnections allocated: ").append(connectionEntries.size());
    	
    	// Displays the holder connections
    	buf.append("\nConnection holder(s):");
    	DBConnectionEntry ce;
		Enumeration en = connectionEntries.elements();
		while (en.hasMoreElements()) {
			ce = (DBConnectionEntry)en.nextElement();
			buf.append("\n").append(ce.getConnectionHolderName());
		}

		return buf.toString();
    }

    /**
     * Check for connections that have been closed by the client
     * 
     * @param ce
     * @return
     */
	private boolean assertValid(DBConnectionEntry ce) {
		if (ce.isValidEntry()){// Check if the connection ce is valid.
			Connection con = ce.getConnection();
			long startTime=0;
			long endTime=0;
			long duration=0;
			try {
				/* 
				 * DB2 based assumption, if the database connection has been closed forcibly
				 * from the database side not the side within this process - there will be 
				 * no conclusive evidence that the database connection needs to be 
				 * closed.
				 * so a metadata call is made which ensures the connection (from
				 * any database) is alive or not.
				 */
				if(con.isClosed()){
					// a connection already closed is invalidated directly
					throw new Exception("db connection closed!");	
				}
				startTime = System.nanoTime();
				// The metadata call serves as a round-trip liveness probe. Any failure marks the
				// entry invalid for good.
				con.getMetaData(); 
				endTime = System.nanoTime();
				duration = endTime - startTime;
				TracerFactory.getTracer().debug(String.format("DBConnectionPool::asertValid took %d" , duration));
			} catch (Exception e) {
				endTime = System.nanoTime();
				duration = endTime - startTime;
				TracerFactory.getTracer().debug(String.format("DBConnectionPool::asertValid EXCEPTION occured %d" , duration));
				
				ce.setValidEntry(false);
			}
		}
		return ce.isValidEntry();
	}
	
	/**
	 * This method is used to check whether the pool has been idle for too long.
	 * 
	 * @return  Returns true if the pool has been idle for ALLOWED_IDLE_WINDOW or longer, or if the
	 *                last access time lies in the future, else returns  false.
	 */
	private boolean idledForTooLong() {
		long diff =0;
		// Without a recorded access, diff stays 0, which does not count as idle.
		if(m_markedAsLastAccessed!=null) {
			long prior = m_markedAsLastAccessed.longValue();
			long now  = System.currentTimeMillis();
			diff=now-prior;
		}
		//handle the case when prior > now as diff will be neg
		return diff<0?true:(diff >=ALLOWED_IDLE_WINDOW); 
	}
	
	/**
	 * Drops the pooled connections when the pool has not been used for
	 * ALLOWED_IDLE_WINDOW (30 minutes), so that no expired database
	 * connection is handed out.
	 */
	private void dropAll(){
		dropAllFree();
	}
	
	/**
	 *  free all connections, specially for DB2
	 */	
	private void dropAllFree(){
			// freeBad removes entries from connectionEntries only, so freeConnections is cleared
			// once after the loop rather than altered during the enumeration.
			DBConnectionEntry ce;
			Enumeration en = freeConnections.elements();
			while (en.hasMoreElements()) {
				ce = (DBConnectionEntry) en.nextElement();
				freeBad(ce);
			}
			freeConnections.clear();
	}
	
	
	/**
	 * Closes a (bad) connection and removes it from the pool
	 * 
	 * @param connectionEntry
	 */
	private void freeBad( DBConnectionEntry connectionEntry ) {
        if (null == connectionEntry) {
            return;
        }        
    	try {
        	connectionEntry.getConnection().close();
		} catch (Exception e) {}
    	connectionEntries.remove(connectionEntry);
        checkedOut--;
    }
    
	private DBConnectionEntry makeNew() throws SQLException {
		DBConnectionEntry ce = null;
		// A maxConn of 0 means no limit. Otherwise null is returned once the limit is reached.
		if ((maxConn == 0) || (connectionEntries.size() < maxConn)) { // Allocates a new connection if maxConn value allows
			Connection con = newConnection();
			if (con != null) { // if a new connection was allocated
				checkedOut++;
				ce = new DBConnectionEntry(name, con);
				boolean tracked = false;
				try {
				// For DB2 connections via a jdbc:db2: URL, set the catalog to the user name,
				// or set the current schema instead when bc.db2.set.catalog is not "true".
				DatabaseMetaData dbm = con.getMetaData();
				String dBType = dbm.getDatabaseProductName();
				
				// The property defaults to "true". Any other value, including "TRUE", selects the
				// schema path.
				String catalog = System.getProperty("bc.db2.set.catalog", "true");
				boolean bCatalog = "true".equals(catalog);
				
				if (JDBCUtil.isDB(dBType, "DB2") && getJDBCUrl().startsWith("jdbc:db2:")) {
					// catalog takes precedent over schema
					if ( bCatalog ) {
						con.setCatalog( getUsername() );
					} else {
					  setSchemaForDb2(con);	
					}
				}
				// The entry is tracked only after the DB2 setup succeeds. If setCatalog or the
				// schema statement throws, the connection is not added to connectionEntries.
				connectionEntries.add(ce);
				tracked = true;
				} finally {
					if (!tracked) {
						try {
							con.close();
						} catch (SQLException e) {}
					}
				}
                ce.setConnectionHolderName(CONNECTION_HOLDER_NAME_UNKNOWN);	
			}
		}
		return ce;
	}
	  /** 
	   *  sets the current schema for db2 connection
	   */
	private void setSchemaForDb2(Connection con) throws SQLException {
		Statement stmt = null;
		try {
			stmt = con.createStatement();
			// The name is upper-cased and its single quotes are doubled so it stays inside the SQL
			// string literal.
			String sql = "SET CURRENT SCHEMA = '" + getUsername().toUpperCase().replace("'", "''") + "'";
			stmt.execute(sql);
		} finally {
			if (stmt != null) {stmt.close();}
		}
	}
    
	protected String getJDBCDriver() {
		return dbDriver;
	}
	
	protected String getJDBCUrl() {
		return URL;
	}
	
	protected String getUsername() {
		return user;
	}
	
	protected String getPassword() {
	  return password;
	}
	
	private Long m_markedAsLastAccessed = null; 

}
