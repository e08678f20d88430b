package com.tibco.ax.jdbc.parse;

/**
 * Parsed form of a DELETE: target table plus the root node of its WHERE condition.
 */
public class DeleteStatement {
	
	String table;
	Node whereCondition;

	public DeleteStatement(String table, Node whereCondition) {
		this.table = table;
		this.whereCondition = whereCondition;
	}

	/**
	 * @return the table
	 */
	public String getTable() {
		return table;
	}

	/**
	 * @param table the table to set
	 */
	public void setTable(String table) {
		this.table = table;
	}

	/**
	 * @return the whereCondition
	 */
	public Node getWhereCondition() {
		return whereCondition;
	}

	/**
	 * @param whereCondition the whereCondition to set
	 */
	public void setWhereCondition(Node whereCondition) {
		this.whereCondition = whereCondition;
	}
}
