/*
 * Answers a JDBC caller's questions about a result's columns by 1-based position, using the label
 * array and column-type map handed over by ResultSet.getMetaData. Only the column count, name,
 * label and SQL type are supported; every other call throws SQLFeatureNotSupportedException. Types
 * come from the map by column label, with a fallback through Function for labels the map lacks.
 */
package com.tibco.ax.jdbc.driver;

import com.tibco.ax.jdbc.common.ErrorCodes;
import com.tibco.ax.jdbc.parse.Function;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.Map;

/**
 * Names and SQL types of a result's columns. A function column takes the type of its argument
 * column; COUNT(*) is an INTEGER.
 */
public class ResultSetMetaData implements java.sql.ResultSetMetaData {

	/**
	 * The same array the owning result set uses, so position n here names the same column as index
	 * n there.
	 */
	String[] columns;
	/**
	 * Shared with the result set and read only by getColumnType; labels missing from it fall back
	 * as described on that method.
	 */
	Map<String, Integer> columnTypeMap;

	public ResultSetMetaData(String[] columns, Map<String, Integer> columnTypeMap) {
		this.columns = columns;
		this.columnTypeMap = columnTypeMap;
	}

	/**
	 * Guards each supported per-column call: positions run from 1 to columns.length, and anything
	 * outside that range throws rather than indexing the array.
	 */
	String getColumn(int column) throws SQLException {
		if (column < 1 || column > columns.length) {
			throw new SQLException("Execute error:no column " + column, "", ErrorCodes.EXECUTE_ERROR);
		}
		return columns[column - 1];
	}

	@Override
	public int getColumnCount() throws SQLException {
		// A result with no columns reports 0, and then every per-column call throws.
		return columns.length;
	}

	@Override
	public String getColumnName(int column) throws SQLException {
		// Name and label return the same stored string, so no separate underlying column name is
		// kept.
		return getColumn(column);
	}

	@Override
	public String getColumnLabel(int column) throws SQLException {
		return getColumn(column);
	}

	@Override
	public int getColumnType(int column) throws SQLException {
		String name = getColumn(column);
		// A direct match on the column label is tried first, so a label that is in the map never
		// goes through the function fallback.
		Integer type = columnTypeMap.get(name);
		// The fallback runs only when the label is missing from the map and Function.isFunction
		// accepts it.
		if (type == null && Function.isFunction(name)) {
			String lookupColumn = Function.getLookupColumn(name);
			// The argument column's type is used as is; if that column is also missing from the
			// map, type stays null.
			type = "*".equals(lookupColumn) ? Integer.valueOf(Types.INTEGER) : columnTypeMap.get(lookupColumn);
		}
		// Any column that no lookup resolves reports Types.OTHER rather than failing, so callers
		// always get a type code.
		return type == null ? Types.OTHER : type;
	}

	/**
	 * Every method from here on throws, so callers cannot ask about nullability, precision, scale,
	 * table or type names.
	 */
	@Override
	public boolean isReadOnly(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isReadOnly");
	}

	@Override
	public boolean isSigned(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isSigned");
	}

	@Override
	public int getPrecision(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getPrecision");
	}

	@Override
	public boolean isWritable(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isWritable");
	}

	@Override
	public boolean isCaseSensitive(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isCaseSensitive");
	}

	@Override
	public boolean isAutoIncrement(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isAutoIncrement");
	}

	@Override
	public boolean isSearchable(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isSearchable");
	}

	@Override
	public boolean isCurrency(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isCurrency");
	}

	@Override
	public int isNullable(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isNullable");
	}

	@Override
	public int getColumnDisplaySize(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getColumnDisplaySize");
	}

	@Override
	public String getSchemaName(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getSchemaName");
	}

	@Override
	public int getScale(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getScale");
	}

	@Override
	public String getTableName(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getTableName");
	}

	@Override
	public String getCatalogName(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getCatalogName");
	}

	@Override
	public String getColumnTypeName(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getColumnTypeName");
	}

	@Override
	public boolean isDefinitelyWritable(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isDefinitelyWritable");
	}

	@Override
	public String getColumnClassName(int p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("getColumnClassName");
	}

	@Override
	public <T> T unwrap(Class<T> p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("unwrap");
	}

	@Override
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw new SQLFeatureNotSupportedException("isWrapperFor");
	}

}
