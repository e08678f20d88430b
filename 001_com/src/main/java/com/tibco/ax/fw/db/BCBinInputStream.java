/*
 * Wraps a stream read from a database so that closing it also releases the JDBC objects behind it:
 * the Blob, then the ResultSet, then the PreparedStatement. Callers attach the Blob and ResultSet
 * with the setters after construction. close frees them while holding a lock on the connection,
 * and then closes the wrapped stream.
 */
package com.tibco.ax.fw.db;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

public class BCBinInputStream extends FilterInputStream implements IBinInputStream {

	protected PreparedStatement mStmt;
	protected GZIPInputStream mZip;
	protected boolean mClosed;
	/**
	 * Object locked during close; when null, the statement's own connection is used instead.
	 */
	protected Connection mConnection;
	protected ResultSet mResultSet;
	protected Blob mBlob;

	public BCBinInputStream(InputStream msg, PreparedStatement stmt)
			throws IOException {
		super(msg);
		mStmt = stmt;
		mClosed = false;
		mConnection = null;	
	}

	public BCBinInputStream(InputStream msg, Connection connection, PreparedStatement stmt)
	throws IOException {
		super(msg);
		mStmt = stmt;
		mClosed = false;
		mConnection = connection;
}
	public void setResultSet(ResultSet resultSet) {
		this.mResultSet = resultSet;
	}
	
	public void setBlob(Blob blob){
		this.mBlob = blob;
	}
	
	/**
	 * mClosed is set first, so isClosed reports true even if cleanup fails. Each release swallows
	 * its own exception, so a failing Blob.free still lets the result set and statement be closed.
	 */
	public void close() {

		mClosed = true;
		try {
			if (mStmt != null) {
				Connection conn = mConnection;
				if (conn == null){
					conn = mStmt.getConnection();
				}
				// Cleanup runs under the connection's monitor, so it cannot interleave with other
				// code that synchronises on the same connection.
				synchronized(conn){
					// free blob resource
					if (mBlob != null){
						try{
							mBlob.free();
						}catch(Exception e){}
						
					}
					
					if (mResultSet != null){
						try{
							mResultSet.close();
						}catch(Exception e){}
					}
					
					try{
						mStmt.close();
					}catch(Exception e){
					}
				}
				// Clearing the statement makes a second close skip the JDBC cleanup and only close
				// the stream again.
				mStmt = null;
			}
			super.close();
		} catch (IOException e) {
			// THIS SHOULD BE IGNORED, NOTHING WE CAN DO ABOUT IT
		} catch (SQLException e) {
			// ignored
			try {
				// Reached only when getConnection fails. The wrapped stream is still closed, but
				// the blob, result set and statement are left as they were.
				super.close();
			} catch (IOException ioe) {
				// ignored
			}
		}

	}

	public boolean isClosed() {
		return mClosed;
	}
}
