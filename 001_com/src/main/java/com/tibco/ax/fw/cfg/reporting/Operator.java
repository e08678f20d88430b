/*
 * Lists three operators: equals, not equals and like.
 */
package com.tibco.ax.fw.cfg.reporting;

public enum Operator { 
	
	OPERATOR_EQUALS, 
	OPERATOR_NOT_EQUALS, 
	OPERATOR_LIKE
}
