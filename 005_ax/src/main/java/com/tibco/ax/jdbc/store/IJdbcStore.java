/*
 * Storage operations that a JDBC layer runs against a named table: reading all rows as
 * column-to-value maps, inserting, updating and deleting rows given as maps, column metadata, and
 * transaction control.
 */
package com.tibco.ax.jdbc.store;

import java.sql.SQLException;
import java.util.Map;
import java.util.Vector;

public interface IJdbcStore {

	Vector<Map<String, Object>> read(String from) throws SQLException;
	
	void insert(String from, Map<String, Object> input) throws SQLException;
	
	/**
	 * In AsStore, columns[i] receives objects[i] and is merged into input before the row is
	 * written.
	 */
	void update(String from, Map<String, Object> input, String[] columns,
			Object[] objects) throws SQLException;
	
	void delete(String from, Map<String, Object> input) throws SQLException;
	
	String[] getColumnNames(String table) throws SQLException;
	
	Class getColumnJavaType(String table, String column) throws SQLException;
	
	int getColumnSQLType(String table, String column) throws SQLException;

	void beginTransaction() throws SQLException;
	
	void commit() throws SQLException;
	
	void rollback() throws SQLException;
	
	void close() throws SQLException;
	
}
