/*
 * Implements java.sql.SQLData with no behavior: getSQLTypeName returns null, and readSQL and
 * writeSQL ignore their streams.
 */
package com.tibco.ax.jdbc.driver;

import java.sql.SQLException;

public class SQLData implements java.sql.SQLData {

	@Override
	public String getSQLTypeName() throws SQLException {
		return null;
	}

	@Override
	public void readSQL(java.sql.SQLInput stream,String typeName) throws SQLException {

	}

	@Override
	public void writeSQL(java.sql.SQLOutput stream) throws SQLException {

	}

}
