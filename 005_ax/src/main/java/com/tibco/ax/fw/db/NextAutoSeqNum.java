/*
 * Gets a number that the database generates for a table. It inserts a fresh UUID into the VALUE
 * column, commits, then reads back the BININDEX assigned to that row by selecting on the same
 * UUID. The unique key makes the select match only the row just inserted.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class NextAutoSeqNum {
  private static final String BC_IDS_INDEX_NAME = "BININDEX";
  private static final String BC_IDS_VALUE_NAME = "VALUE";

  /*
   * Get the next sequence number to enable other, non-row-unique
   * numbers in the db
   */
  public static long GetNextSeqNumber(String dbType, Connection conn,
                                      String tableName)
    throws SQLException
  {
    // check args
    if ((dbType == null)||(tableName==null)) {
      // Both names are needed to build the SQL; the connection itself is not checked here.
      throw new SQLException("internal error: missing dbType/tableName");
    }

    // create a UUID ,
    String key = UUIDHexGenerator.newUUID();

    // insert into table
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
      // The insert is committed before the select reads the generated index.
      conn.commit();
    } finally {
      stmt.close();
    }

    // query for the generated index
    sql.setLength(0);
    sql.append("select ");
    sql.append(BC_IDS_INDEX_NAME);
    sql.append(" from ");
    sql.append(tableName);
    // Adds a database-specific no-lock hint chosen by dbType.
    JDBCUtil.appendNOLOCKHint(dbType, sql);
    sql.append(" where ");
    sql.append(BC_IDS_VALUE_NAME);
    sql.append(" = '");
    sql.append(key);
    sql.append("'");
    stmt = conn.prepareStatement(sql.toString());
    try {
      ResultSet rset = stmt.executeQuery();
      // If no row matches, next() returns false and getLong throws SQLException.
      rset.next();
      seqn = rset.getLong(1);
    } finally {
      // Closing the statement also closes its ResultSet under JDBC.
      stmt.close();
    }

    return seqn;
  }
}
