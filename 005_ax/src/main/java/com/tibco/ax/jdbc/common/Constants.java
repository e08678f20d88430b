/*
 * Holds one public static string constant, ROW_NUM_COL, and nothing else.
 */
package com.tibco.ax.jdbc.common;

public class Constants {
	public static final String ROW_NUM_COL="__ROW_NUM";

}
