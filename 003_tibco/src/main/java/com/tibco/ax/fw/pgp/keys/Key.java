/*
 * Holds one configured PGP key as plain serializable data: the key ring bytes, a description, the
 * pass phrase for a secret key, and the creation, expiry and signing and encryption subkey
 * details. Inbound processing reads the bytes and the pass phrase, and its refusal messages print
 * the key through toString.
 */
package com.tibco.ax.fw.pgp.keys;

import com.tibco.ax.fw.pgp.util.DateTime;

import java.io.Serializable;

/**
 * A PGP key as configured for a partner or host: the key ring content (armored or binary)
 * with its details, and the pass phrase for a secret key.
 */
public class Key implements Serializable {

    private static final long serialVersionUID = 4733370386154519425L;

    /**
     * Raw key ring content, armored or binary; the setter stores and the getter returns this same
     * array without copying it.
     */
    private byte[]   mKey;
    private String   mDescription;
    /**
     * Pass phrase for a secret key held in mKey.
     */
    private String   mPrivKeyPwd;
    private DateTime mKeyCreationDate;
    private DateTime mExpirationDate;
    private String   mSigningKeyId;
    private String   mSigningKeyFingerprint;
    private String   mSigningAlgorithm;
    private String   mSigningKeyLength;
    private String   mEncryptionKeyId;
    private String   mEncryptionKeyFingerprint;
    private String   mEncryptionAlgorithm;
    private String   mEncryptionKeyLength;

    public Key() {
    }

    public byte[] getKey() {
        return mKey;
    }

    public void setKey(byte[] key) {
        mKey = key;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getPrivKeyPwd() {
        return mPrivKeyPwd;
    }

    public void setPrivKeyPwd(String pwd) {
        mPrivKeyPwd = pwd;
    }

    public void setKeyCreationDate(DateTime date) {
        mKeyCreationDate = date;
    }

    public void setExpirationDate(DateTime date) {
        mExpirationDate = date;
    }

    public void setSigningKeyId(String id) {
        mSigningKeyId = id;
    }

    public void setSigningKeyFingerprint(String fingerprint) {
        mSigningKeyFingerprint = fingerprint;
    }

    public void setSigningAlgorithm(String algorithm) {
        mSigningAlgorithm = algorithm;
    }

    public void setSigningKeyLength(String length) {
        mSigningKeyLength = length;
    }

    public void setEncryptionKeyId(String id) {
        mEncryptionKeyId = id;
    }

    public void setEncryptionKeyFingerprint(String fingerprint) {
        mEncryptionKeyFingerprint = fingerprint;
    }

    public void setEncryptionAlgorithm(String algorithm) {
        mEncryptionAlgorithm = algorithm;
    }

    public void setEncryptionKeyLength(String length) {
        mEncryptionKeyLength = length;
    }

    /**
     * Prefers the description, then the signing key id, then the encryption key id; when none is
     * set, String.valueOf(null) gives the text "null".
     */
    public String toString() {
        return mDescription != null ? mDescription : String.valueOf(mSigningKeyId != null ? mSigningKeyId : mEncryptionKeyId);
    }
}
