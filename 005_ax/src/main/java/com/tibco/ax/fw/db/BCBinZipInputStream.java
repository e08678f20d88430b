package com.tibco.ax.fw.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

public class BCBinZipInputStream extends GZIPInputStream implements IBinInputStream {
  protected PreparedStatement mStmt;
  protected GZIPInputStream mZip;
  protected boolean mClosed;
  protected Connection mConnection;

  public BCBinZipInputStream(InputStream msg, PreparedStatement stmt) throws IOException {
    // GZIPInputStream reads the gzip header here, so input that is not gzip data fails with
    // IOException.
    super(msg);

    mStmt = stmt;
    mClosed = false;
    mConnection = null;
  }

  public BCBinZipInputStream(InputStream msg, Connection connection, PreparedStatement stmt) throws IOException {
    super(msg);

    mStmt = stmt;
    mClosed = false;
    mConnection = connection;
  }

  public void close() {
    // Marked closed first, so isClosed() is true even if closing fails.
    mClosed = true;

    try {
      if (mStmt != null) {
        Connection conn = (mConnection != null ? mConnection : mStmt.getConnection());

        // Closed while holding the lock of the connection, either the one passed in or else the
        // statement's own.
        synchronized (conn) {
          mStmt.close();
        }
        // Cleared so a second close() skips the statement. An SQLException is swallowed and the
        // stream is still closed below.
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
