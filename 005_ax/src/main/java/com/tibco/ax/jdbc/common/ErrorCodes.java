/*
 * Defines the integer vendor codes given to SQLException; ConditionEvaluator uses EXECUTE_ERROR.
 */
package com.tibco.ax.jdbc.common;

public class ErrorCodes {
	public static final int CONNECT_ERROR = 0;
	public static final int PARSE_ERROR = 1;
	public static final int EXECUTE_ERROR = 2;
}
