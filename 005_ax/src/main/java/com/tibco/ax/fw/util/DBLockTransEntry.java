/*
 * Describes one row of a lock table as a TransactionEntry, with setters and getters that read and
 * write named columns through the inherited field map. The public constructor binds it to the
 * default lock table; subclasses can pass another table name and keep the same columns.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.db.TransactionEntry;

public class DBLockTransEntry extends TransactionEntry {
	
	// The column names for the "DBLock" table
	//
	public static final String DBCOLUMN_LOCKID = "LOCKID";
	public static final String DBCOLUMN_EXPIRY_TIME = "EXPIRYTIME";
	public static final String DBCOLUMN_SEQ_NUM = "SEQ_NUMBER";
	public static final String DBCOLUMN_LOCK_TIME = "LOCKTIME";
	public static final String DBCOLUMN_LOCK_OWNER = "LOCK_OWNER";
	
	/**
	 * Construct a transaction control record instance
	 */
	public DBLockTransEntry() {
		super("DBLock");
	}
	
	/**
	 * Lets subclasses reuse these column mappings for a table with a different name.
	 */
	protected DBLockTransEntry( String tableName ) {
		
		super( tableName );
	}
	
	public void setLockID( String lockID ) {
		
		setFieldValue( DBCOLUMN_LOCKID, lockID );
	}
	
	public void setExpiryTime( Long expiryTime ) {
		
		setFieldValue( DBCOLUMN_EXPIRY_TIME, expiryTime );
	}
	
	/**
	 * Returns the stored value as is; callers must cast it, since setExpiryTime stores a Long.
	 */
	public Object getExpiryTime() 
		throws B2BException {
		
		return super.getFieldValue(DBCOLUMN_EXPIRY_TIME);
	}
	
	public Object getLockTime() 
	throws B2BException {
		
		return super.getFieldValue(DBCOLUMN_LOCK_TIME);
	}
	
	public void setLockSeqNumber( int seq ) {
		
		// Boxed because the field map stores objects.
		setFieldValue( DBCOLUMN_SEQ_NUM, new Integer(seq) );

		return;
	}
	
	public void setLockOwner (String lockOwner ) {
		setFieldValue( DBCOLUMN_LOCK_OWNER, lockOwner );
	}
	public String getLockOwner () {
		// The cast fails if something other than a String was stored under this column.
		return (String) getFieldValue( DBCOLUMN_LOCK_OWNER );
	}
}
