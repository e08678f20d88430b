/*
 * Marks a closing bracket among the nodes of a parsed condition.
 */
package com.tibco.ax.jdbc.parse;

public class RightBracketNode extends Node {

	@Override
	NodeType getNodeType() {
		return NodeType.RIGHT_BRACKET;
	}

}
