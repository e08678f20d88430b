/*
 * Marks an opening bracket among the nodes of a parsed condition.
 */
package com.tibco.ax.jdbc.parse;

public class LeftBracketNode extends Node {

	@Override
	NodeType getNodeType() {
		return NodeType.LEFT_BRACKET;
	}

}
