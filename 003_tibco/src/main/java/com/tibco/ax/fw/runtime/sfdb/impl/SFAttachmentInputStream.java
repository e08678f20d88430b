/*
 * Streams a stored attachment payload back out of the database, decrypting it on the fly when the
 * owning attachment is password protected and passing the bytes through unchanged otherwise.
 * MessageAttachment.getPayloadAsStream obtains one from SFMessageAccess, points it at itself with
 * setOwner and keeps it as its payload. Each read, available and skip call checks the owner's
 * protection flag and delegates either to the cipher stream or to the raw database stream. Closing
 * releases the JDBC result set, statement and pooled connection, may send an email notification,
 * and clears the owner's payload so that the next request reloads it.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.SFCipherConstants;
import com.tibco.ax.fw.notify.INotify;
import com.tibco.ax.fw.notify.NotifyException;
import com.tibco.ax.fw.notify.NotifyFactory;
import com.tibco.ax.fw.util.DBConnectionEntry;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.spec.KeySpec;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class SFAttachmentInputStream extends InputStream implements
                                                        SFCipherConstants {
    InputStream mResult = null;

    DBConnectionEntry mConn;

    PreparedStatement mStmt;

    ResultSet mResultSet;

    IMessageAttachment mOwner;

    private Cipher mCip = null;

    SecretKeyFactory mSkf = null;

    KeySpec mKs = null;

    protected CipherInputStream mCin = null;

    byte[] mPassword = null;

    /**
     * 
     * @param res
     * @param conn
     * @param stmt
     * @param resSet
     * @param own
     * @throws Exception
     */
    SFAttachmentInputStream(InputStream res, DBConnectionEntry conn,
                            PreparedStatement stmt, ResultSet resSet,
                            IMessageAttachment own) 
        throws Exception {
        this.mResult = res;
        this.mConn = conn;
        this.mStmt = stmt;
        this.mResultSet = resSet;
        this.mOwner = own;
        initCipher();
    }

    /**
     * Sets up decryption of the stored data when the attachment is
     * password protected
     *
     * @throws Exception
     */
    private void initCipher() 
        throws Exception {
    	
    	// The owner's flag is read again by every read, available, skip and close call, and mCin
    	// exists only if the flag was true here, so it must not change while this stream is open.
    	if (this.mOwner.isPasswordProtected()) {

            byte[] dk = null;

            this.mCip = Cipher.getInstance("DES/CFB8/NoPadding");
            this.mSkf = SecretKeyFactory.getInstance("DES");
            String password = this.mOwner.getSharedKey();

            // With no shared key, mGenPasswd from SFCipherConstants is the key. Otherwise the key
            // is the shared key's UTF-8 bytes, counted as bytes rather than characters and padded
            // to 8 with the leading bytes of mGenPasswd. For example, "abc" gives 3 bytes plus the
            // first 5 of mGenPasswd. This must match the two encrypting streams byte for byte, or
            // stored data will not decrypt.
            if (password == null || password.length() <= 0) {
                dk = this.mGenPasswd;

            } else {
                byte[] pk = password.getBytes("UTF-8");

                int len = pk.length;

                if (len < 8) {
                    dk = new byte[8];

                    for (int j = 0; j < len; j++) {
                        dk[j] = pk[j];
                    }

                    int diff = 8 - len;

                    for (int j = 0; j < diff; j++) {
                        dk[len + j] = this.mGenPasswd[j];
                    }

                } else
                    dk = pk;
            }

            // Only the first 8 bytes of dk form the DES key, so a longer shared key is cut to its
            // first 8 bytes.
            this.mKs = new SecretKeySpec(dk, 0, 8, "DES");

            this.mCip.init(Cipher.DECRYPT_MODE, (Key) this.mKs, this.mSalt);
            this.mCin = new CipherInputStream(this.mResult, this.mCip);
        }
    }

    /**
     * 
     * @param own
     */
    public void setOwner(IMessageAttachment own) {
        // Only the attachment used for the flag and for close's cleanup changes; the cipher keeps
        // the key derived from the constructor's owner.
        this.mOwner = own;
    }

    public int available() 
        throws IOException {
        if (this.mOwner.isPasswordProtected())
            return this.mCin.available();
        else
            return this.mResult.available();
    }

    public int read() 
        throws IOException {
        if (this.mOwner.isPasswordProtected())
            return this.mCin.read();
        else
            return this.mResult.read();
    }

    /**
     * 
     * @param b
     */
    public int read(byte[] b) 
        throws IOException {
        if (this.mOwner.isPasswordProtected())
            return this.mCin.read(b);
        else
            return this.mResult.read(b);
    }

    /**
     * 
     * @param b
     * @param off
     * @param len
     */
    public int read(byte[] b, int off, int len) 
        throws IOException {
        if (this.mOwner.isPasswordProtected())
            return this.mCin.read(b, off, len);
        else
            return this.mResult.read(b, off, len);
    }

    /**
     * 
     * @param n
     */
    public long skip(long n) 
        throws IOException {
        
    	// Skips by reading into a 4096-byte scratch buffer and discarding the bytes. With n =
    	// 10000 it reads 4096, 4096, then asks for 1808. If the data ends after 5000 bytes, the
    	// loop stops with 5000 left and returns 5000.
    	long skipped = n;
        if (this.mOwner.isPasswordProtected()) {
            int read_data = 4096;

            byte[] b = new byte[read_data];

            int r = -1;

            while (skipped > 0) {

                if (read_data > skipped) {
                    r = this.mCin.read(b, 0, (int) skipped);

                } else {
                    r = this.mCin.read(b);
                }

                if (r == -1)
                    break;

                skipped -= r;
            }
            
        } else {
            int r = -1;
            int read_data = 4096;
            byte[] b = new byte[read_data];


            while (skipped > 0) {

                if (read_data > skipped) {
                    r = this.mResult.read(b, 0, (int) skipped);

                } else {
                    r = this.mResult.read(b);
                }

                if (r == -1)
                    break;

                skipped -= r;
            }
        }
        
        return n - Math.max(skipped, 0);
    }

    /**
     * 
     *
     * @throws IOException
     */
    public void close() 
        throws IOException {

    	// The first stream-closing error is held so that the database cleanup below still runs; it
    	// is rethrown at the end.
    	IOException closeErr = null;
    	try {
    	if (this.mOwner.isPasswordProtected() && this.mCin != null) {
            this.mCin.close();
        }

        if (this.mResult != null)
            this.mResult.close();
    	} catch (IOException ioe) {
    	    closeErr = ioe;
    	}
        
        String enable = null;

        // mStmt is cleared after cleanup, so a second close skips the JDBC release and the
        // notification.
        if (this.mStmt != null) {

            try {
            	// The finally returns the connection to SFMessageAccess even if closing the result
            	// set or the statement fails.
            	synchronized(this.mConn.getConnection())
				{
	                try {
	                if (this.mResultSet != null)
	                    this.mResultSet.close();
	                this.mResultSet = null;
	
	                this.mStmt.close();
	                } finally {
	                ((SFMessageAccess) SFMessageAccess.newInstance())
	                        .freeDBConnection(this.mConn);
	                }
				}

            } catch (Exception e) {
                e.printStackTrace();
                // A cleanup failure is reported only if closing the streams did not already fail.
                if (closeErr == null) {
                    closeErr = new IOException(e.toString());
                    closeErr.initCause(e);
                }
            }

            this.mStmt = null;
            
//          send notification email out
            enable = System.getProperty("bc.sfnotify.enable", "false");
            
            // Only the exact property value "true" enables the notification; a NotifyException is
            // logged and does not fail the close.
            if("true".equals(enable))
            {
                try
                {
                    INotify n = NotifyFactory.newInstance("email", TracerFactory
                            .getTracer());
                    
                    n.sendNotify(this.mOwner.getOwner());
                    
                } catch (NotifyException ne)
                {
                    TracerFactory.getTracer().error(ne.getMessage());
                }
            }
        }

        // With the payload cleared, MessageAttachment.getPayloadAsStream reloads it from the
        // database on its next call if the attachment is in the stored state.
        if (this.mOwner != null)
            this.mOwner.setPayloadAsStream(null);

        if (closeErr != null)
            throw closeErr;

    }
}
