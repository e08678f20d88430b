package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.RenameTextFile;

import java.io.Serializable;

public final class SharedSecret implements Serializable {
    
    /**
     * Initialize a new isntance with the userid and password given
     * 
     * @param userid
     * @param password
     * @throws Exception 
     */
    public SharedSecret(String userid, char[] password) throws Exception {
        this (userid, password, null);
    }
    
    /**
     * Initialize a new isntance with the userid and password given
     * 
     * @param userid
     * @param password
     * @param ownerName A comment specifying who/what owns this object.
     * @throws Exception 
     */
    public SharedSecret(String userid, char[] password, String ownerName) throws Exception {
        this.userid = userid;
        this.ownerName = ownerName;
        if(password == null) {
            return;
        }
        init();
        this.password = RenameTextFile.rename(password);
    }
    
    /**
     * Return the userid
     * 
     * @return userid
     */
    public String getUserid() {
        return userid;
    }
    
    /**
     * Return the password, unscrambled from its stored form
     * 
     * @return password the unscrambled password
     * @throws Exception
     */
    public char[] getPassword() throws Exception {
        return RenameTextFile.undo(password);
    }
    
    /**
     * A comment specifying who/what owns this object.  This will be 
     * useful for debugging or general logging.
     * 
     * @return ownerName the name of the owner
     */
    public String getOwnerName() {
        return ownerName;
    }
    
    /**
     * Initializes encryption through the <code>InitCiphers</code> class.
     * 
     * @exception CryptoException raised from InitCiphers
     */
    protected void init() throws CryptoException {
        InitCiphers.init();
    }
    
    /**
     * Returns an <code>String</code> representing the <code>SharedSecret</code>
     * for debugging or general logging.
     * 
     * @return A String describing the <code>SharedSecret</code>
     */
    @Override
    public String toString() {
        return ("SharedSecret: "
                + "userid='" + userid + "'"
                + " owner='" + ownerName + "'");
    }
    
    /** the username */
    private String userid;
    
    /** the password in scrambled format */
    private String password;
    
    /** the owner of the shared secret, only used for logging and debugging */
    private String ownerName;
}
