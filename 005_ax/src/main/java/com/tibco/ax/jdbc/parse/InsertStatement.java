package com.tibco.ax.jdbc.parse;

/**
 * Parsed form of an INSERT: target table, its columns and the values in the same order.
 */
public class InsertStatement {

	String table;
	String[] columns;
	Object[] values;

	public InsertStatement(String table, String[] columns, Object[] values) {
		this.table = table;
		this.columns = columns;
		this.values = values;
	}

	public String getTable() {
		return table;
	}

	public String[] getColumns() {
		return columns;
	}

	/**
	 * The array itself, so callers may replace its elements in place.
	 */
	public Object[] getValues() {
		return values;
	}
}
