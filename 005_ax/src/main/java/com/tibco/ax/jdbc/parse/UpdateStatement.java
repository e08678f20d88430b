package com.tibco.ax.jdbc.parse;

/**
 * Parsed form of an UPDATE: target table, the set columns with their values in the same order,
 * and the root node of its WHERE condition.
 */
public class UpdateStatement {

	String table;
	String[] columns;
	Object[] values;
	Node whereCondition;

	public UpdateStatement(String table, String[] columns, Object[] values, Node whereCondition) {
		this.table = table;
		this.columns = columns;
		this.values = values;
		this.whereCondition = whereCondition;
	}

	public String getTable() {
		return table;
	}

	public String[] getColumns() {
		return columns;
	}

	public Object[] getValues() {
		return values;
	}

	public Node getWhereCondition() {
		return whereCondition;
	}
}
