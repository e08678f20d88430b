/*
 * Decompressing counterpart of BCBinInputStream. Bytes read from the database stream are
 * gunzipped, and closing releases the attached Blob, ResultSet and PreparedStatement under a lock
 * on the connection. Because GZIPInputStream reads the gzip header while it is being constructed,
 * both constructors can throw IOException before any field is set.
 */
package com.tibco.ax.fw.db;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

public class BCBinZipInputStream extends GZIPInputStream implements IBinInputStream {
	protected PreparedStatement mStmt;
	protected GZIPInputStream mZip;
	protected boolean mClosed;
	/**
	 * Lock object for close; when null, the statement's own connection is used.
	 */
	protected Connection mConnection;
	protected ResultSet mResultSet;
	protected Blob mBlob;
	public BCBinZipInputStream(InputStream msg, PreparedStatement stmt)
			throws IOException {
		super(msg);
		mStmt = stmt;
		mClosed = false;
		mConnection = null;	
	}	
	
	public BCBinZipInputStream(InputStream msg, Connection connection, PreparedStatement stmt)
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
	 * mClosed is set before cleanup, so isClosed is true even when a release fails. Each JDBC
	 * release swallows its own exception, so the remaining ones still run.
	 */
	public void close() {
		mClosed = true;
		try {
			if (mStmt != null) {
				Connection conn = mConnection;
				if (conn == null){
					conn = mStmt.getConnection();
				}
				
				// Holds the connection's monitor while releasing, so cleanup does not interleave
				// with other code locked on the same connection.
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
				// With the statement cleared, a repeated close only closes the gzip stream again.
				mStmt = null;
			}

			// Closes the inflater and the wrapped database stream after the JDBC objects are
			// released.
			super.close();
		} catch (IOException e) {
			// THIS SHOULD BE IGNORED, NOTHING WE CAN DO ABOUT IT
		} catch (SQLException e) {
			// ignored
			try {
				// Only reached if getConnection throws. The compressed stream is still closed, but
				// the JDBC objects stay open.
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
