/*
 * Base of the condition nodes: each reports its NodeType and may hold two children.
 */
package com.tibco.ax.jdbc.parse;

public abstract class Node {
	abstract NodeType getNodeType();
	public Node leftChild=null;
	public Node rightChild=null;
}
