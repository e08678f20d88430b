/*
 * Holds the parts of a parsed SELECT: the column, table and alias lists, a where-condition node,
 * and the group and order columns, each kept as the array or node passed in, with no copy made.
 */
package com.tibco.ax.jdbc.parse;

public class SelectStatement {

	String[] selectColumns;
	String[] tables;
	String[] tableAliases;
	Node whereCondition;
	String[] groupColumns;
	String[] orderColumns;
	
	public SelectStatement(String[] columns,
			String[] tables,
			String[] tableAliases,
			Node whereCondition,
		    String[] groupColumns, 
		    String[] orderColumns) {
		this.selectColumns = columns;
		this.tables = tables;
		this.tableAliases = tableAliases;
		this.whereCondition = whereCondition;
		this.groupColumns = groupColumns;
		this.orderColumns = orderColumns;
	}

	/**
	 * Finds the first alias equal to the argument and returns the table at the same index, so
	 * tables and tableAliases must be parallel; with aliases {"a","b"} and tables {"T1","T2"}, "b"
	 * gives "T2", and an alias not in the list gives null.
	 */
	public String getTableNameForAlias(String alias) {
		int pos = -1;
		for (int i=0; i<tableAliases.length;i++) {
			if (alias.equals(tableAliases[i])) {
				pos = i;
				break;
			}
		}
		String table = null;
		if (pos != -1) {
			return tables[pos];
		}
		return table;
	}

	public String[] getSelectColumns() {
		return selectColumns;
	}

	public void setSelectColumns(String[] selectColumns) {
		this.selectColumns = selectColumns;
	}

	public String[] getTables() {
		return tables;
	}

	public void setTables(String[] tables) {
		this.tables = tables;
	}

	public String[] getTableAliases() {
		return tableAliases;
	}

	public void setTableAliases(String[] tableAliases) {
		this.tableAliases = tableAliases;
	}

	public Node getWhereCondition() {
		return whereCondition;
	}

	public void setWhereCondition(Node whereCondition) {
		this.whereCondition = whereCondition;
	}

	public String[] getGroupColumns() {
		return groupColumns;
	}

	public String[] getOrderColumns() {
		return orderColumns;
	}
	
}
