/*
 * Carries an SSH public key that was not trusted inside a security exception, with display data
 * worked out when the exception is built. Each constructor given a non-null key calls setKey,
 * which stores the algorithm, the key itself and a hex dump of its JCE form. getKeyLength instead
 * recomputes the bit size from the stored key on every call.
 */
package com.tibco.ax.fw.crypto;

import com.maverick.ssh.components.SshPublicKey;
import com.tibco.ax.fw.util.BCSecurityException;

import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

/**
 * Raised for an SSH public key that is not trusted, carrying the key and its printable form for
 * display. Every constructor given a key fills the fields from it.
 */
public class BCUntrustedSSHCredentialException extends BCSecurityException
{
	/**
	 * These fields stay null when a key-taking constructor receives a null key. The
	 * single-argument constructor does not test for null before calling setKey, so it needs a real
	 * key.
	 */
	private String comment = null;
	private String alg = null;
	private String subject = null;
	private SshPublicKey pubkey = null;
	private String pkAsString = null;
	
	public BCUntrustedSSHCredentialException(String text, Exception subexception, SshPublicKey pubkey)
	{
		super(text, subexception);
		if (pubkey != null) setKey(pubkey);
	}
	
	public BCUntrustedSSHCredentialException(String text, SshPublicKey pubkey)
	{
		super(text);
		if (pubkey != null) setKey(pubkey);
	}

	public BCUntrustedSSHCredentialException(Exception subexception, SshPublicKey pubkey)
	{
		super(subexception);
		if (pubkey != null) setKey(pubkey);
	}

	public BCUntrustedSSHCredentialException(SshPublicKey puki)
	{
		super("Untrusted SSH Public Key Credential encountered.");
		setKey(puki);
	}

	private void setKey(SshPublicKey puki)
	{
		// comment and subject are always set to empty strings here; nothing in the key fills them.
		this.comment = "";
        this.alg = puki.getAlgorithm();
        this.subject = "";
        this.pubkey = puki;
        // The field pubkey has been assigned just above, so it reads the same key as puki. The
        // printable form is built once and cached in pkAsString.
        this.pkAsString = getPublicKeyAsString(pubkey.getJCEPublicKey()); 
	}

	public String getComment() { return comment; }
	
	public String getAlg() { return alg; }

	public String getSubject() { return subject; }
	
	public SshPublicKey getPublicKey() { return pubkey; } 
	
	public String getPublicKeyAsString() { return pkAsString; }
	
	/**
	 * Appends each part as "Name: 0x<hex>. ". For example, an RSA key with exponent 65537 gives
	 * "Exponent: 0x10001. " followed by the modulus. The three instanceof tests are independent
	 * ifs. A null key, or a key of any other type, yields an empty string.
	 */
	private String getPublicKeyAsString(PublicKey pk)
	{
		StringBuffer ret = new StringBuffer("");
        if (pk != null)
        {
	        if (pk instanceof DHPublicKey)
	        {
				DHPublicKey dhkey = (DHPublicKey)pk;
				DHParameterSpec params = dhkey.getParams();
				ret.append("Y: 0x"+dhkey.getY().toString(16)+". ");
				ret.append("G: 0x"+params.getG().toString(16)+". ");
				// L is an int, not a BigInteger, so it is formatted with Integer.toHexString
				// instead of toString(16).
				ret.append("L: 0x"+Integer.toHexString(params.getL())+". ");
				ret.append("P: 0x"+params.getP().toString(16)+". ");
	        }
	        
	        if (pk instanceof DSAPublicKey)
	        {
	        	DSAPublicKey dsakey = (DSAPublicKey)pk;
	        	DSAParams params = dsakey.getParams();
		        ret.append("Y: 0x"+dsakey.getY().toString(16)+". ");
		        ret.append("G: 0x"+params.getG().toString(16)+". "); 
		        ret.append("P: 0x"+params.getP().toString(16)+". ");
		        ret.append("Q: 0x"+params.getQ().toString(16)+". ");
	        }

	        if (pk instanceof RSAPublicKey) 
	        {
				RSAPublicKey rsakey = (RSAPublicKey)pk;
		        ret.append("Exponent: 0x"+rsakey.getPublicExponent().toString(16)+". ");
		        ret.append("Modulus: 0x"+rsakey.getModulus().toString(16)+". ");
	        }
        }
		return ret.toString(); 
	}
	
	/**
	 * Returns the bit length of P for DH and DSA keys, and of the modulus for RSA keys, so a
	 * 2048-bit RSA modulus gives 2048. It returns 0 when no key was stored or the key type is not
	 * one of these three.
	 */
	public int getKeyLength()
	{
		if (pubkey != null)
		{
			PublicKey pk = pubkey.getJCEPublicKey();
			if (pk instanceof DHPublicKey)
			{
				DHPublicKey dhkey = (DHPublicKey)pk;
				return dhkey.getParams().getP().bitLength();
			}
			
	        if (pk instanceof DSAPublicKey)
	        {
	        	DSAPublicKey dsakey = (DSAPublicKey)pk;
		        return dsakey.getParams().getP().bitLength();
	        }

	        if (pk instanceof RSAPublicKey) 
	        {
				RSAPublicKey rsakey = (RSAPublicKey)pk;
				return rsakey.getModulus().bitLength();
	        }
		}
			
		return 0;
	}
}
