/*
 * Writes an attachment payload into a database stream, encrypting it with DES when the owning
 * attachment is password protected, and counts the bytes written. Although it extends
 * BufferedOutputStream, both write methods send bytes straight to the underlying stream or to its
 * cipher wrapper and bypass the inherited buffer. Close finishes the store: it closes the streams
 * and puts the byte count and the owner's payload size into the first two parameters of the held
 * statement. It then executes the statement, commits, and finally releases the result set,
 * statement and connection.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.SFCipherConstants;
import com.tibco.ax.fw.util.DBConnectionEntry;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.Key;
import java.security.spec.KeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class SFCipherOutputStream extends BufferedOutputStream implements
                SFCipherConstants {
    /**
     * Stream size
     */
    protected long mStreamSize = 0;

    /**
     * Underlying output stream
     */
    protected OutputStream mOut;

    /**
     * Database Connection
     */
    protected Connection mCon;

    protected DBConnectionEntry mCe;

    /**
     * Prepared Statement
     */
    protected PreparedStatement mStmt;

    /**
     * ResultSet
     */
    protected ResultSet mRes;

    /**
     * Message attachment type
     */
    protected IMessageAttachment mOwner;

    private Cipher mCip = null;

    SecretKeyFactory mSkf = null;

    KeySpec mKs = null;

    protected CipherOutputStream mCos = null;

    byte[] mPassword = null;
    
    String mDbType = null;

    /**
     * This constructor records dbType, which close uses to decide whether to run the MySQL row
     * update.
     */
    public SFCipherOutputStream(OutputStream os, Connection con,
                                DBConnectionEntry ce, ResultSet rs,
                                PreparedStatement stmt,
                                IMessageAttachment owner, 
                                String dbType) 
                                    throws Exception {
        super(os);
        this.mOut = os;

        this.mRes = rs;
        this.mCe = ce;
        this.mStmt = stmt;
        this.mCon = con;
        this.mOwner = owner;
        this.mDbType = dbType;
        initCipher();
    }

    /**
     * 
     * @param os
     * @param size
     * @param con
     * @param stmt
     * @param owner
     * @throws Exception
     */
    protected SFCipherOutputStream(OutputStream os, int size, Connection con,
                                   DBConnectionEntry ce, ResultSet rs,
                                   PreparedStatement stmt,
                                   IMessageAttachment owner)
                                       throws Exception
    {
        // This constructor leaves mDbType null, so close never calls updateRow on the result set.
        super(os, size);
        this.mOut = os;
        this.mRes = rs;
        this.mCe = ce;
        this.mStmt = stmt;
        this.mCon = con;
        this.mOwner = owner;
        
        initCipher();
    }
    
    /**
     * Returns the number of bytes written so far
     * 
     * @return stream size
     */
    public long getStreamSize()
    {
        return this.mStreamSize;
    }
    
    /**
     * Sets up encryption of the written data when the attachment is
     * password protected
     *
     * @throws Exception
     */
    private void initCipher() throws Exception {
    	// Same key derivation as the other two cipher streams, in encrypt mode; any change must be
    	// made in all three, or data stored here will not decrypt.
    	if (this.mOwner.isPasswordProtected()) {

            byte[] dk = null;

            this.mCip = Cipher.getInstance("DES/CFB8/NoPadding");
            this.mSkf = SecretKeyFactory.getInstance("DES");
            String password = this.mOwner.getSharedKey();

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

            this.mKs = new SecretKeySpec(dk, 0, 8, "DES");

            this.mCip.init(Cipher.ENCRYPT_MODE, (Key) this.mKs, this.mSalt);
            // CFB8 without padding emits one ciphertext byte per plaintext byte, so mStreamSize
            // also equals the stored length.
            this.mCos = new CipherOutputStream(this.mOut, this.mCip);
        }
    }

    /**
     * 
     * 
     * @param b
     * @throws IOException
     */
    public void write(int b) 
        throws IOException {
        // mCos exists only if the owner was protected at construction, so the flag must not change
        // while writing.
        if (this.mOwner.isPasswordProtected())
            this.mCos.write(b);
        else
            this.mOut.write(b);

        this.mStreamSize += 1;
    }

    /**
     * 
     * 
     * @return mOwner
     */
    public IMessageAttachment getOwner() {
        return this.mOwner;
    }

    /**
     * @throws IOException
     * @see java.io.FilterOutputStream#write(byte[], int, int)
     */
    public void write(byte[] b, int offset, int length) 
        throws IOException {
        if (this.mOwner.isPasswordProtected()) {
            this.mCos.write(b, offset, length);
        }
        else {
            this.mOut.write(b, offset, length);
        }
        // length bytes from offset must fit in b, so the min normally adds length itself; for
        // example, write(buf, 0, 512) with a 4096-byte buf adds 512.
        this.mStreamSize += Math.min(b.length, length);
    }

    /**
     * @throws IOException
     * @see java.io.FilterOutputStream#close()
     */
    public void close() 
        throws IOException {
        // mStmt is cleared in the finally, so only the first close writes sizes, commits and
        // releases resources.
        if (this.mStmt != null) {
            try {
            	synchronized (this.mCon) {
                    // The blob stream is closed first, so the blob holds all its content when
                    // the row is written.
                    if (this.mOwner.isPasswordProtected()) {
                        this.mCos.close();
                    }
                    
                    this.mOut.close();
                    
                    // The held statement must take the written byte count and the owner's payload
                    // size as its first two parameters. The payload size is whatever the caller
                    // set on the owner; it is not counted here.
                    this.mStmt.setBigDecimal(1, new BigDecimal(this.mStreamSize));
                    this.mStmt.setBigDecimal(2, new BigDecimal(this.mOwner.getPayloadSize()));
                    // For MySQL, pending changes on the result set's current row are written with
                    // updateRow before the statement runs.
                    if (this.mDbType != null
                            && JDBCUtil.isDB(this.mDbType, "MySQL"))
                        this.mRes.updateRow();
                    this.mStmt.executeUpdate();
                    
                    this.mCon.commit();
                }
            } catch (Exception e) {

                e.printStackTrace();
                try {
                    // Any failure in the sequence, including the commit itself, rolls back and is
                    // rethrown as an IOException carrying the cause.
                    this.mCon.rollback();
                } catch (Exception re) {
                    re.printStackTrace();
                }
                throw (IOException) new IOException(e.toString()).initCause(e);

            } finally {
                // Each release step has its own try, so a failed result-set close does not leave
                // the statement open or the connection out of the pool.
                synchronized (this.mCon) {
                    try {
                        if (this.mRes != null)
                            this.mRes.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    this.mRes = null;
                    try {
                        this.mStmt.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    try {
                        ((SFMessageAccess)SFMessageAccess.newInstance()).freeDBConnection (this.mCe);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                this.mStmt = null;
            }
        }

    }

}
