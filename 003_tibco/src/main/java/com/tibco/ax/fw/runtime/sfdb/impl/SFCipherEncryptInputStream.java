/*
 * Encrypts a plaintext input stream as it is read, so the caller receives DES ciphertext when the
 * owning attachment is password protected and the original bytes otherwise. Each delivered byte is
 * counted into both mStreamSize and mPayloadSize. The stream also holds an open JDBC connection
 * and statement. Close ends the stream, commits the transaction on that connection and returns the
 * connection to SFMessageAccess, so nothing is committed until the caller closes it after
 * consuming the data.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.SFCipherConstants;
import com.tibco.ax.fw.util.DBConnectionEntry;

import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.security.spec.KeySpec;
import java.sql.Connection;
import java.sql.PreparedStatement;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

public class SFCipherEncryptInputStream extends InputStream implements
                                                           SFCipherConstants {
    /**
     * Stream size
     */
    protected long mStreamSize = 0;

    /**
     * Payload size
     */
    protected long mPayloadSize = 0;

    /**
     * Original InputStream
     */
    protected InputStream mIn;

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
     * Message attachment type
     */
    protected IMessageAttachment mOwner;
    
    private Cipher mCip = null;
    
    SecretKeyFactory mSkf = null;
    
    KeySpec mKs = null;
    
    protected CipherInputStream mCin = null;  
    
    byte[] mPassword = null;
    
    String mDbType = null;
    
    /**
     * 
     * 
     * @param in
     * @param con
     * @param ce
     * @param stmt
     * @param owner
     * @param dbType
     * @throws Exception
     */
    public SFCipherEncryptInputStream(InputStream in, Connection con,
                                    DBConnectionEntry ce, PreparedStatement stmt,
                                    IMessageAttachment owner, String dbType) throws Exception
    {
        this.mIn = in;
        this.mCe = ce;
        this.mStmt = stmt;
        this.mCon = con;
        this.mOwner = owner;
        this.mDbType = dbType;

        initCipher();
    }
    
    /**
     * Returns the number of bytes read so far
     * 
     * @return stream size
     */
    public long getStreamSize()
    {
        return this.mStreamSize;
    }
    
    /**
     * Sets up encryption of the read data when the attachment is
     * password protected
     *
     * @throws Exception
     */
    private void initCipher() throws Exception {
    	// Same key derivation as SFAttachmentInputStream: the shared key's UTF-8 bytes padded to 8
    	// with mGenPasswd, or mGenPasswd alone when no key is set. Only the mode differs, and both
    	// must stay identical for stored data to decrypt.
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

            // CFB8 without padding emits one ciphertext byte per plaintext byte, so the counters
            // equal the plaintext length.
            this.mCip.init(Cipher.ENCRYPT_MODE, (Key) this.mKs, this.mSalt);
            this.mCin = new CipherInputStream(this.mIn, this.mCip);
        }
    }
    /**
     * @throws IOException
     * @see java.io.InputStream#read()
     */
    public int read() 
        throws IOException {
        int c;

        // mCin exists only if the owner was protected at construction, so the flag must not change
        // while this stream is open.
        if (this.mOwner.isPasswordProtected())
            c = this.mCin.read();
        else
            c = this.mIn.read();

        if (c != -1) {
            this.mStreamSize++;
            this.mPayloadSize++;
        }

        return c;

    }

    /**
     * @throws IOException
     * @see java.io.InputStream#read(byte[], int, int)
     */
    public int read(byte[] b, int off, int len) 
        throws IOException {
        int length = 0;
        
        if (this.mOwner.isPasswordProtected())
            length = this.mCin.read(b, off, len);
        else
            length = this.mIn.read(b, off, len);
        
        // End of stream (-1) leaves the counters unchanged. Otherwise length is at most len, which
        // fits in b, so reading 100 bytes into a 4096-byte array adds 100 to each counter. The
        // inherited read(byte[]) and skip route through this method, so their bytes are counted
        // too.
        if (length != -1) {
            this.mStreamSize += Math.min(b.length, length);
            this.mPayloadSize += Math.min(b.length, length);
        }
        
        return length;
    }

    /**
     * 
     * 
     * @return mOwner
     */
    public IMessageAttachment getOwner()
    {
        return this.mOwner;
    }

    /**
     * @throws IOException
     * @see java.io.InputStream#close()
     */
    public void close() 
        throws IOException {
        // mStmt is cleared in the finally, so only the first close commits and releases the
        // connection.
        if (this.mStmt != null) {
            boolean committed = false;
            try {
            	// Under a lock on the connection, the streams close first, then the transaction
            	// commits, then the statement closes.
            	synchronized (this.mCon) {
                    if (this.mDbType != null
                            && JDBCUtil.isDB(this.mDbType, "MySQL")) {
                    }
                    
                    if (this.mOwner.isPasswordProtected()) {
                        this.mCin.close();
                    }
                    
                    this.mIn.close();
                    
                    this.mCon.commit();
                    committed = true;
                    this.mStmt.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Rollback runs only if the failure came before the commit; if the commit
                // succeeded and closing the statement fails, the committed work stands.
                if (!committed) {
                    try {
                        this.mCon.rollback();
                    } catch (Exception re) {
                        re.printStackTrace();
                    }
                }
                // An IOException passes through unchanged; any other exception is wrapped in one
                // with the original as its cause.
                if (e instanceof IOException)
                    throw (IOException) e;
                IOException ioe = new IOException(e.toString());
                ioe.initCause(e);
                throw ioe;
            } finally {
                // The connection is always handed back, even if commit or rollback fails; errors
                // while freeing it are only printed.
                this.mStmt = null;
                try {
                    ((SFMessageAccess)SFMessageAccess.newInstance()).freeDBConnection (this.mCe);
                } catch (Exception fe) {
                    fe.printStackTrace();
                }
            }
        }
    }
}
