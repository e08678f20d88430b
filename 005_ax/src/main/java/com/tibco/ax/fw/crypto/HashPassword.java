package com.tibco.ax.fw.crypto;

import com.tibco.ax.fw.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Generate a HASH for a password.
 */
public class HashPassword {
    /**
     * Generate a HASH for a password.
     * @param password The password to be hashed
     * @return a String representing the hashed password
     * @throws CryptoException if an error occurs
     */
    public static String hashPassword(String password) throws CryptoException {
        try {
            com.tibco.ax.fw.crypto.InitCiphers.init();
            MessageDigest sha = MessageDigest.getInstance("SHA");
            return Base64.encode(sha.digest(password.getBytes()));
        } catch(NoSuchAlgorithmException e) {
            throw new CryptoException(e);
        }
    }
}
