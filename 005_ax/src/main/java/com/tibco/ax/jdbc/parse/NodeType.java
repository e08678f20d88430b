/*
 * Lists the four kinds of node a parsed condition is built from.
 */
package com.tibco.ax.jdbc.parse;

public enum NodeType {
		CONDITION,
		LOGICAL_OPERATOR,
		LEFT_BRACKET,
		RIGHT_BRACKET
}
