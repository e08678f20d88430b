package com.tibco.ax.jdbc.parse;

/**
 * One comparison of a WHERE condition: a column, an operator and the expected value. The value is
 * a String, a List (IN, NOT IN, BETWEEN) or a SelectStatement (sub query).
 */
public class ConditionNode extends Node {

	String columnName;
	Operator operator;
	Object value;

	public ConditionNode(String columnName, Operator operator, Object value) {
		this.columnName = columnName;
		this.operator = operator;
		this.value = value;
	}

	@Override
	NodeType getNodeType() {
		return NodeType.CONDITION;
	}

	public String getColumnName() {
		return columnName;
	}

	public Operator getOperator() {
		return operator;
	}

	public Object getValue() {
		return value;
	}
}
