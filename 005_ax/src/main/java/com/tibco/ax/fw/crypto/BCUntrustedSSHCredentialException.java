/*
 * Security exception describing an SSH public key credential. Every constructor copies the
 * comment, algorithm name, subject and PublicKey out of an SSH2PublicKeyFile and renders a hex
 * text form of the key once, so the getters just return cached fields. Rendering and key-length
 * handling cover DH, DSA and RSA keys; any other key type yields an empty string and a length of
 * zero.
 */
package com.tibco.ax.fw.crypto;

import com.mindbright.ssh2.SSH2PublicKeyFile;
import com.tibco.ax.fw.util.BCSecurityException;

import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

public class BCUntrustedSSHCredentialException extends BCSecurityException {
    private String comment = null;

    private String alg = null;

    private String subject = null;

    private PublicKey pubkey = null;

    private String pkAsString = null;

    public BCUntrustedSSHCredentialException(String text, Exception subexception,
            SSH2PublicKeyFile pubkey) {
        super(text, subexception);
        setKeyFile(pubkey);
    }

    public BCUntrustedSSHCredentialException(String text, SSH2PublicKeyFile pubkey) {
        super(text);
        setKeyFile(pubkey);
    }

    public BCUntrustedSSHCredentialException(Exception subexception,
            SSH2PublicKeyFile pubkey) {
        super(subexception);
        setKeyFile(pubkey);
    }

    /**
     * Unlike the other constructors, this one reads puki directly instead of going through
     * setKeyFile, so a null key file makes it throw a NullPointerException rather than leave the
     * fields null.
     */
    public BCUntrustedSSHCredentialException(SSH2PublicKeyFile puki) {
        super("Untrusted SSH Public Key Credential encountered.");
        comment = puki.getComment();
        alg = puki.getAlgorithmName();
        subject = puki.getSubject();
        pubkey = puki.getPublicKey();
        pkAsString = getPublicKeyAsString(pubkey);
    }

    private void setKeyFile(SSH2PublicKeyFile puki) {
        // A null key file leaves every field null, so getPublicKeyAsString() returns null and
        // getKeyLength() returns 0.
        if(puki == null)
            return;
        comment = puki.getComment();
        alg = puki.getAlgorithmName();
        subject = puki.getSubject();
        pubkey = puki.getPublicKey();
        pkAsString = getPublicKeyAsString(pubkey);
    }

    public String getComment() {
        return comment;
    }

    public String getAlg() {
        return alg;
    }

    public String getSubject() {
        return subject;
    }

    public PublicKey getPublicKey() {
        return pubkey;
    }

    public String getPublicKeyAsString() {
        return pkAsString;
    }

    /**
     * Builds "Name: 0x<hex>. " pieces from the key's components using BigInteger.toString(16), and
     * a null key gives an empty string. The type checks are independent ifs rather than else-ifs,
     * so a key implementing more than one interface would get each section appended. For example,
     * an RSA key with exponent 65537 starts "Exponent: 0x10001. ".
     */
    private String getPublicKeyAsString(PublicKey pk) {
        StringBuffer ret = new StringBuffer();
        if(pk != null) {
            if(pk instanceof DHPublicKey) {
                DHPublicKey dhkey = (DHPublicKey) pk;
                DHParameterSpec params = dhkey.getParams();
                ret.append("Y: 0x" + dhkey.getY().toString(16) + ". ");
                ret.append("G: 0x" + params.getG().toString(16) + ". ");
                // L is an int (the private-value size in bits, which may be 0), so it goes through
                // Integer.toHexString; zero prints as 0x0.
                ret.append("L: 0x" + Integer.toHexString(params.getL()) + ". ");
                ret.append("P: 0x" + params.getP().toString(16) + ". ");
            }
            if(pk instanceof DSAPublicKey) {
                DSAPublicKey dsakey = (DSAPublicKey) pk;
                DSAParams params = dsakey.getParams();
                ret.append("Y: 0x" + dsakey.getY().toString(16) + ". ");
                ret.append("G: 0x" + params.getG().toString(16) + ". ");
                ret.append("P: 0x" + params.getP().toString(16) + ". ");
                ret.append("Q: 0x" + params.getQ().toString(16) + ". ");
            }
            if(pk instanceof RSAPublicKey) {
                RSAPublicKey rsakey = (RSAPublicKey) pk;
                ret.append("Exponent: 0x" + rsakey.getPublicExponent().toString(16)
                        + ". ");
                ret.append("Modulus: 0x" + rsakey.getModulus().toString(16) + ". ");
            }
        }
        return ret.toString();
    }

    /**
     * Reports the bit length of the DH or DSA prime P, or of the RSA modulus; for example, a
     * 2048-bit RSA modulus gives 2048. A missing key or an unknown key type gives 0.
     */
    public int getKeyLength() {
        if(pubkey != null) {
            if(pubkey instanceof DHPublicKey)
                return ((DHPublicKey) pubkey).getParams().getP().bitLength();
            else if(pubkey instanceof DSAPublicKey)
                return ((DSAPublicKey) pubkey).getParams().getP().bitLength();
            else if(pubkey instanceof RSAPublicKey)
                return ((RSAPublicKey) pubkey).getModulus().bitLength();
            else
                return 0;
        }
        else
            return 0;
    }
}
