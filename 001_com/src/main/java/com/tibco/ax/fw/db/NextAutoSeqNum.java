package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NextAutoSeqNum {

	private static final String BC_IDS_INDEX_NAME = "BININDEX";
	private static final String BC_IDS_VALUE_NAME = "VALUE";

	/**
	 * Inserts a row with a new unique value into the given table and returns the
	 * auto-generated index of that row.
	 */
	public static long GetNextSeqNumber(String dbType, Connection conn, String tableName) throws SQLException {
		if (dbType == null || tableName == null) {
			throw new SQLException("internal error: missing dbType/tableName");
		}
		// generate the next guid as insert value
		String key = UUIDHexGenerator.newUUID();
		StringBuffer sql = new StringBuffer(512);
		sql.append("insert into ");
		sql.append(tableName);
		sql.append(" (");
		sql.append(BC_IDS_VALUE_NAME);
		sql.append(") values ('");
		sql.append(key);
		sql.append("')");
		PreparedStatement stmt = conn.prepareStatement(sql.toString());
		long seqn = 0;
		try {
			stmt.executeUpdate();
			// The insert is committed before the select, so the new row is visible when it is read
			// back.
			conn.commit();
		} finally {
			stmt.close();
		}
		// get the new inserted record
		sql.setLength(0);
		sql.append("select ");
		sql.append(BC_IDS_INDEX_NAME);
		sql.append(" from ");
		sql.append(tableName);
		// add the database's no-lock hint
		JDBCUtil.appendNOLOCKHint(dbType, sql);
		sql.append(" where ");
		sql.append(BC_IDS_VALUE_NAME);
		sql.append(" = '");
		sql.append(key);
		sql.append("'");
		stmt = conn.prepareStatement(sql.toString());
		try {
			ResultSet rset = stmt.executeQuery();
			// If no row matches, getLong() throws SQLException.
			rset.next();
			seqn = rset.getLong(1);
			rset.close();
		} finally {
			stmt.close();
		}

		return seqn;
	}
}
