/*
 * Carries the AND or OR text of a parsed condition; the constructor stores whatever string it is
 * given, unchecked.
 */
package com.tibco.ax.jdbc.parse;

public class LogicalOperatorNode extends Node {
	public static final String OPERATOR_AND = "AND";
	public static final String OPERATOR_OR = "OR";
	String operator;

	public LogicalOperatorNode(String operator) {
		this.operator = operator;
	}

	@Override
	NodeType getNodeType() {
		return NodeType.LOGICAL_OPERATOR;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
}
