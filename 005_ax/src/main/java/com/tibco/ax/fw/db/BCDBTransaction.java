package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.DBConnectionPoolManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * <p>Title: Business Connect Backend Framework (EDI)</p> 
 * <p>Description: This class enables the user to commit the db commands.</p>
 */
public class BCDBTransaction {
	
	protected Connection dbConnection;
	protected boolean bAutoCommitFlag;
	protected DBConnectionEntry connectionEntry;
	protected boolean statusValid = true;
	
	
	/**
	 * Constructor will begin database transaction. The transaction will
	 * be committed on close of this object.
	 */
	protected BCDBTransaction (DBConnectionEntry dbConnectionEntry) throws B2BException {
		connectionEntry = dbConnectionEntry;
		dbConnection = dbConnectionEntry.getConnection();
		
		try {
  		bAutoCommitFlag = dbConnection.getAutoCommit();
  		dbConnection.setAutoCommit(false);
		} catch (SQLException sqle) {
			throw new B2BException("Error creating BC DB Transaction object. ", sqle);
		}
	}
	
	
	/**
	 * Closes this transaction object and commits the database commands
	 */
	protected void close() throws B2BException {
		try {
  		dbConnection.commit();
  		dbConnection.setAutoCommit( bAutoCommitFlag );
		} catch (SQLException sqle) {
			throw new B2BException("Error closing BC DB Transaction.", sqle);
		}
		
	}
	
	
	/**
	 * Returns the JDBC Connection instance associated with this transaction.
	 */
  public Connection getConnection() {
  	return dbConnection;
  }
  
  
  /**
   * Returns the BC JDBC Connection Entry instance associated with this
   * transaction.
   */
  public DBConnectionEntry getConnectionEntry() {
  	return connectionEntry;
  }
  
    
  public boolean isValid() {
  	return statusValid;
  }
  
  
  public void invalidate() {
  	statusValid = false;
  	dbConnection = null;
  	connectionEntry = null;
  }
  
  
  /**
   * Rollback this transaction
   */
  public void rollBack ( ) throws B2BException {
  	try {
  		if (dbConnection.getAutoCommit() == true)
  			return;
  		dbConnection.rollback();
  	} catch (SQLException sqle) {
  		throw new B2BException("Error rollback transaction. ", sqle);
  	}
  }
  
  
  public void commit ( ) throws B2BException {
  	try {
  		dbConnection.commit();
  	} catch (SQLException sqle) {
  		throw new B2BException ("Error commiting transaction. ", sqle);
  	}
  }
  
  
  /**
   * Returns the connection object associated with this transaction
   * back to the connection pool.
   * Warning: The BCDBTransaction does not commit() before closing the
   * database transaction. You have to rollback() or commit() this 
   * transaction before calling finz().
   */
  public void finz () {
  	DBConnectionPoolManager.getInstance().freeConnection(connectionEntry);
  }

}
