package com.tibco.ax.jdbc.parse;

import java.util.Arrays;

/**
 * Parsed form of a CREATE: table name, columns and their types in the same order (a type may
 * carry its length, as in "INTEGER(15)"), plus the key and index columns, which may be null.
 */
public class CreateStatement {

	String table;
	String[] columns;
	String[] types;
	String[] keyColumns;
	String[] indexColumns;

	public CreateStatement(String table, String[] columns, String[] types, String[] keyColumns, String[] indexColumns) {
		this.table = table;
		this.columns = columns;
		this.types = types;
		this.keyColumns = keyColumns;
		this.indexColumns = indexColumns;
	}

	public String getTable() {
		return table;
	}

	@Override
	public String toString() {
		return "CREATE " + table + " columns=" + Arrays.toString(columns) + " types=" + Arrays.toString(types)
				+ " keys=" + Arrays.toString(keyColumns) + " indexes=" + Arrays.toString(indexColumns);
	}
}
