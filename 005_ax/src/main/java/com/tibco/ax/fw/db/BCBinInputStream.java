/*
 * Wraps a stream together with the PreparedStatement, and optionally the Connection, given to the
 * constructor, so that closing the stream also closes the statement. Errors from either close are
 * ignored, and isClosed reports true from the first close() call on.
 */
package com.tibco.ax.fw.db;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

public class BCBinInputStream extends FilterInputStream implements IBinInputStream {
  protected PreparedStatement mStmt;
  protected GZIPInputStream mZip;
  protected boolean mClosed;
  protected Connection mConnection;

  public BCBinInputStream(InputStream msg, PreparedStatement stmt) throws IOException {
    super(msg);

    mStmt = stmt;
    mClosed = false;
    mConnection = null;
  }

  public BCBinInputStream(InputStream msg, Connection connection, PreparedStatement stmt) throws IOException {
    super(msg);

    mStmt = stmt;
    mClosed = false;
    mConnection = connection;
  }

  public void close() {
    mClosed = true;

    try {
      if (mStmt != null) {
        // The lock is the given connection, or the statement's own connection when none was given.
        // Closing under it serializes with other code that synchronizes on the same connection. An
        // SQLException here skips straight to closing the stream.
        Connection conn = (mConnection != null ? mConnection : mStmt.getConnection());

        synchronized (conn) {
          mStmt.close();
        }
        // Cleared so a second close() skips the statement. An SQLException is swallowed.
        mStmt = null;
      }
    } catch (SQLException e) {
      // ignore
    }
    try {
      super.close();
    } catch (IOException e) {
      // ignore
    }
  }

  /**
   * true if the stream is closed.
   */
  public boolean isClosed() {
    return mClosed;
  }
}
