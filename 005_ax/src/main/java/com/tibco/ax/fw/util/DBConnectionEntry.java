/*
 * Pairs a JDBC connection with its pool name, a validity flag that starts true and a holder name
 * that starts as "UNKNOWN"; the flag and holder name can be changed later.
 */
package com.tibco.ax.fw.util;

import java.sql.Connection;

public class DBConnectionEntry {

	java.sql.Connection connection;
	String connectionPoolName;
	boolean bValidEntry;
       protected String mConnectionHolderName;

	/**
	 * Package-private, so only classes in this package can create entries.
	 */
	DBConnectionEntry(String connectionPoolName, Connection connection) {
		this.connection = connection;
		this.connectionPoolName = connectionPoolName;
		bValidEntry = true;
               mConnectionHolderName = "UNKNOWN";
	}

	public java.sql.Connection getConnection() {
		return connection;
	}

	public String getConnectionPoolName() {
		return connectionPoolName;
	}
	
	public boolean isValidEntry() {
		return bValidEntry;
	}

	public void setValidEntry(boolean bValid) {
		bValidEntry = bValid;
	}

       public String getConnectionHolderName() {
              return mConnectionHolderName;
       }
       public void setConnectionHolderName(String connectionHolderName) {
             mConnectionHolderName = connectionHolderName;
       }
}
