/*
 * Holds an SSH public key credential whose raw key bytes live in the stored content. onLoad parses
 * that content with SSH2PublicKeyFile and caches the subject, comment, algorithm name and key in
 * fields. The getters, getPublicKeyAsString, getKeyLength and export read only those cached
 * fields, so they reflect the content once onLoad or update has filled them. update either copies
 * another credential of this class or passes other content to the helper from OmUtil.ks. exp
 * writes the stored content, compressed and Base64 encoded, into an XML export element.
 */
package com.tibco.ax.fw.impl.om;

import com.mindbright.ssh2.SSH2PublicKeyFile;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.w3c.dom.Element;

public class OmSshPublicKeyCredential extends OmCredential
		implements ISshPublicKeyCredential
{
	/**
	 * Passed to the superclass by both constructors as this credential's kind code.
	 */
	public static final String CID = "SPUBK";

	private String subject = null;
	private String comment = null;
	private String algname = null;
	private PublicKey pubkey = null;

	public OmSshPublicKeyCredential() 
	{
		super(CID);
		// Only the no-argument constructor clears the group value; the container constructor
		// leaves it as the superclass sets it.
		setValue("group", null);
	}

	public OmSshPublicKeyCredential(OmStoreItem container, String alias)
	{
		super(container, alias, CID);
	}

	public void onLoad()
	{
		super.onLoad();

		try 
		{
			InputStream is = new ByteArrayInputStream(getContent());
			SSH2PublicKeyFile pkf = new SSH2PublicKeyFile();
			// The fields below are assigned only after load returns, so a parse failure leaves
			// them as they were.
			pkf.load(is);
			subject = pkf.getSubject();
			comment = pkf.getComment();
			algname = pkf.getAlgorithmName();
			pubkey = pkf.getPublicKey();
		}
		catch(Exception e) 
		{        
			// Any failure, including unreadable content, becomes an unchecked BCRuntimeException
			// carrying only the original message, so onLoad itself fails.
			throw new BCRuntimeException(
				"Unable to load SSH Public Key: " + e.getMessage());
		}
	}

	public void update(Object content)
	{
		// This branch copies subject, comment and raw content from the other credential. It also
		// sets algname and pubkey.
		if (content instanceof OmSshPublicKeyCredential)
		{
			OmSshPublicKeyCredential spr = (OmSshPublicKeyCredential) content;
			setSubject(spr.getSubject());
			setComment(spr.getComment());
			setAlgorithm(spr.getAlgorithm());
			setPublicKey(spr.getPublicKey());
			store(spr.getContent());
		}
		else
		{
			// Any other content object goes to the helper returned by OmUtil.ks for m_ss, which
			// receives this credential to update.
			OmUtil.ks(m_ss).updateSshPublicKeyCredential(this, content);
		}
	}

	public byte[] export(boolean sshComFormat)
	{
		// Rebuilds the key file from the cached fields rather than from the stored content;
		// sshComFormat only selects the format store writes.
		SSH2PublicKeyFile pkf = new SSH2PublicKeyFile(
			pubkey, subject, comment);
		String exp = null;
		try
		{
			exp = pkf.store(sshComFormat);
		}
		catch (Exception e) { };

		// Returns null when store throws or yields null; otherwise the text is turned into bytes
		// with the platform default charset.
		return exp == null ? null : exp.getBytes();
	}

	public void onCreate()
	{
		super.onCreate();
	}

	public BCCredentialType getFlavor()
	{
		return BCCredentialType.SSHPUBLICKEY;
	}

	/**
	 * Sets the key's subject.
	 */
	void setSubject(String s) 
	{
		subject = s;
	}

	/**
	 * Returns the key's subject.
	 * @return The subject
	 */
	public String getSubject() 
	{
		return subject;
	}

	/**
	 * Sets the key's comment.
	 */
	void setComment(String c) 
	{
		comment = c;
	}

	/**
	 * Returns the key's comment.
	 * @return The comment
	 */
	public String getComment() 
	{
		return comment;
	}

	/**
	 * Sets the key's algorithm
	 */
	void setAlgorithm(String a) 
	{
		algname = a;
	}

	/**
	 * Returns the key's algorithm
	 * @return The algorithm
	 */
	public String getAlgorithm() 
	{
		return algname;
	}

	/**
	 * Sets the public key
	 */
	void setPublicKey(PublicKey pk) 
	{
		pubkey = pk;
	}

	/**
	 * Returns the public key
	 * @return The public key
	 */
	public PublicKey getPublicKey() 
	{
		return pubkey;
	}

	/**
	 * Returns the public key parameters as a string.
	 * @return The public key parameters as a string.
	 */
	public String getPublicKeyAsString() 
	{
		StringBuffer ret = new StringBuffer();

		if(pubkey != null) 
		{

			// The three type checks are separate ifs, so each matching type appends its part; a
			// key matching none, or a null key, yields an empty string.
			if(pubkey instanceof DHPublicKey) 
			{

				DHPublicKey dhkey = (DHPublicKey)pubkey;
				DHParameterSpec params = dhkey.getParams();
				ret.append("Y: 0x" + dhkey.getY().toString(16) + ". ");
				ret.append("G: 0x" + params.getG().toString(16) + ". ");
				// L is an int, so it goes through Integer.toHexString; the others are BigIntegers
				// printed in base 16.
				ret.append("L: 0x" + Integer.toHexString(params.getL()) + ". ");
				ret.append("P: 0x" + params.getP().toString(16) + ". ");

			} 

			if(pubkey instanceof DSAPublicKey) 
			{

				DSAPublicKey dsakey = (DSAPublicKey)pubkey;
				DSAParams   params = dsakey.getParams();
				ret.append("Y: 0x" + dsakey.getY().toString(16) + ". ");
				ret.append("G: 0x" + params.getG().toString(16) + ". ");
				ret.append("P: 0x" + params.getP().toString(16) + ". ");
				ret.append("Q: 0x" + params.getQ().toString(16) + ". ");

			} 

			if(pubkey instanceof RSAPublicKey) 
			{

				RSAPublicKey rsakey = (RSAPublicKey)pubkey;
				// Each value is written as a labelled hex number ending in ". ", so a public
				// exponent of 65537 gives "Exponent: 0x10001. ".
				ret.append("Exponent: 0x" + rsakey.getPublicExponent().toString(16) + ". ");
				ret.append("Modulus: 0x" + rsakey.getModulus().toString(16) + ". ");

			} 
		}

		return ret.toString();
	} 

	public int getKeyLength()
	{
		if(pubkey != null)
		{
			if(pubkey instanceof DHPublicKey) 
			{
				// For DH and DSA the length is the bit length of the prime P, not of the public
				// value Y.
				return ((DHPublicKey)pubkey).getParams().getP().bitLength();
			} 
			else if(pubkey instanceof DSAPublicKey) 
			{
				return ((DSAPublicKey)pubkey).getParams().getP().bitLength();
			} 
			else if(pubkey instanceof RSAPublicKey) 
			{
				// An RSA key with a 2048-bit modulus reports 2048; unknown key types and a null
				// key report 0.
				return ((RSAPublicKey)pubkey).getModulus().bitLength();
			}
			else
			{
				return 0;
			}
		}
		else
		{
			return 0;
		}
	}

	public Element exp(Element root, XDesc xd) throws B2BException
	{
		// Unlike the private key credential, no password attribute is written here.
		Element rootElem = getExportRoot(root, "SshPublicKeyCredential");

		try
		{
			String cont = CompressionUtil.toCompressedBase64(getContent());
			if(cont == null)
			{
				throw new BCSecurityException(
					"Content couldn't be built.");
			}
			rootElem.setAttribute("content", cont);
		}
		catch(Exception ex) {};
		defaultExport(rootElem, xd);

		if (root != null)
		{
			// The element is attached only when a parent was given; with a null root the caller
			// receives it detached.
			root.appendChild(rootElem);
		}

		return rootElem;
	}
}
