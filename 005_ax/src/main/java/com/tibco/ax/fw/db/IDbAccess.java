package com.tibco.ax.fw.db;

/**
 * Defines the public database access constants. 
 */
public interface IDbAccess
{
	/**
	 * Name of the system connection pool.
	 */
	public static final String SYSTEM_DB_CONNECTION_POOL_NAME="System";
	
	/**
	 * Specifies method accepts no hint of possible DML type SQL.
	 */
	public static final int CONTEXT_HINT_NONE=0;
	
	/**
	 * Specifies method accepts a hint that one of the table names was DML'd.
	 */
	public static final int CONTEXT_HINT_TABLENAMES=1;
}
