/*
 * Store chosen for "jdbc:bc:as" URLs. Its constructor and every IJdbcStore method throw
 * UnsupportedOperationException, so the AS branch of StoreFactory fails at construction, before
 * any read or write.
 */
package com.tibco.ax.jdbc.store.as;

import com.tibco.ax.jdbc.store.IJdbcStore;

import java.sql.SQLException;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class AsStore implements IJdbcStore{
	
	/**
	 * The exception is unchecked, so it passes through callers that are declared to throw only
	 * SQLException.
	 */
	public AsStore(String asUrl, Properties properties) throws SQLException {
		throw new UnsupportedOperationException();		
	}
	
	@Override
	public Vector<Map<String, Object>> read(String table) throws SQLException {
		throw new UnsupportedOperationException();		
	}

	@Override
	public void insert(String table, Map<String, Object> row) 	throws SQLException {
		throw new UnsupportedOperationException();		
	}

	@Override	
	public void update(String table, Map<String, Object> key, String[] updateCols, Object[] updateVals) throws SQLException {
		throw new UnsupportedOperationException();		
	}	

	@Override
	public void delete(String table, Map<String, Object> key) throws SQLException {
		throw new UnsupportedOperationException();		
	}
	
	@Override
	public String[] getColumnNames(String table) throws SQLException {
		throw new UnsupportedOperationException();		
	}
	
	@Override
	public Class getColumnJavaType(String table, String col) throws SQLException {
		throw new UnsupportedOperationException();		
	}
	
	@Override
	public int getColumnSQLType(String table, String col) throws SQLException {
		throw new UnsupportedOperationException();		
	}

	/**
	 * Even the transaction calls throw here, rather than doing nothing as they do in
	 * DynamoDbStore.
	 */
	@Override
	public void beginTransaction() throws SQLException {	
		throw new UnsupportedOperationException();		
	}

	@Override
	public void commit() throws SQLException {	
		throw new UnsupportedOperationException();		
	}

	@Override
	public void rollback() throws SQLException {	
		throw new UnsupportedOperationException();		
	}

	@Override
	public void close() throws SQLException {		
		throw new UnsupportedOperationException();		
	}
}
