/*
 * Implements java.sql.RowId minimally; getBytes returns a new empty array on every call.
 */
package com.tibco.ax.jdbc.driver;

public class RowId implements java.sql.RowId {

	@Override
	public byte[] getBytes() {
		return new byte[0];
	}

}
