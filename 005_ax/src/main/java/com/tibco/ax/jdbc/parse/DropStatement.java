package com.tibco.ax.jdbc.parse;

/**
 * Parsed form of a DROP: the table to remove.
 */
public class DropStatement {

	String table;

	public DropStatement(String table) {
		this.table = table;
	}

	public String getTable() {
		return table;
	}
}
