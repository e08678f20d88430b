package com.tibco.ax.fw.impl.om;

import com.mindbright.ssh2.SSH2KeyPairFile;
import com.mindbright.util.Crypto;
import com.mindbright.util.SecureRandomAndPad;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.AXSecurityException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

import org.w3c.dom.Element;

/**
 * SSH key pair credential. Subject, comment, algorithm and both keys are cached from the stored
 * content when the item loads, and stay null if that load fails.
 */
public class OmSshPrivateKeyCredential extends OmCredential 
		implements ISshPrivateKeyCredential
{
	public static final String CID = "SPRVK";

	private String subject = null;
	private String comment = null;
	private String algname = null;
	private PrivateKey privkey = null;
	private PublicKey pubkey = null;

	public OmSshPrivateKeyCredential() 
	{
		super(CID);
		setValue("group", null);
	}

	public OmSshPrivateKeyCredential(OmStoreItem container, String alias)
	{
		super(container, alias, CID);
	}

	public void onLoad()
	{
		super.onLoad();

		try 
		{
			init();
		}
		catch(Exception e) 
		{        
			// A bad key does not stop the item from loading. The failure is only logged, so the
			// getters then return null and getKeyLength returns 0.
			TracerFactory.getTracer().error("Unable to load SSH private key '" + getName() + "' " + e.getMessage() + ". Ignoring...");
		}
	}

	private void init() throws Exception 
	{
		init(null);
	}

	// loads the key pair from the stored content, using the stored password if none is given
	private void init(String pwd) throws Exception 
	{
		InputStream is = new ByteArrayInputStream(getContent());
		SSH2KeyPairFile kpair = new SSH2KeyPairFile();
		// A null pwd means the password already stored on this credential is used to open the
		// content.
		String password = (pwd==null)?getPasswordAsString():pwd;
		kpair.load(is, password);
		subject = kpair.getSubject();
		comment = kpair.getComment();
		algname = kpair.getAlgorithmName();
		privkey = kpair.getKeyPair().getPrivate();
		pubkey = kpair.getKeyPair().getPublic();
	}

	public void onCreate()
	{
		super.onCreate();
	}

	public BCCredentialType getFlavor()
	{
		return BCCredentialType.SSHPRIVATEKEY;
	}

	public void updateKey(Object content, String password)
	{
		SOStore store = OmUtil.sos(m_ss);
		OmKSHelper key = (OmKSHelper)store.getProperty("ksHelper");
		key.updateSshPrivateKeyCredential(this, content, password);
	}

	/**
	 * Opens the stored content with the current stored password and writes it out again, protected
	 * by the given password. Any failure yields null instead of an exception.
	 */
	public byte[] export(String password)
	{
		try
		{
			InputStream is = new ByteArrayInputStream(getContent());
			SSH2KeyPairFile kpair = new SSH2KeyPairFile();
			kpair.load(is, getPasswordAsString());
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			SecureRandomAndPad srp = Crypto.getSecureRandomAndPad();
			kpair.store(bos, srp, password, false);
			return bos.toByteArray();
		}
		catch (Exception e) 
		{
			return null;
		}      
	}

	/**
	 * Sets the key pair's subject.
	 */
	void setSubject(String s) 
	{
		subject = s;
	}

	/**
	 * Returns the key pair's subject.
	 * @return The subject
	 */
	public String getSubject() 
	{
		return subject;
	}

	/**
	 * Sets the key pair's comment.
	 */
	void setComment(String c) 
	{
		comment = c;
	}

	/**
	 * Returns the key pair's comment.
	 * @return The comment
	 */
	public String getComment() 
	{
		return comment;
	}

	/**
	 * Sets the key pair's algorithm
	 */
	void setAlgorithm(String alg) 
	{
		algname = alg;
	}

	/**
	 * Returns the key pair's algorithm
	 * @return The algorithm
	 */
	public String getAlgorithm() 
	{
		return algname;
	}

	/**
	 * Sets the key pair's public key
	 */
	void setPublicKey(PublicKey pubk) 
	{
		pubkey = pubk;
	}

	/**
	 * Returns the key pair's public key
	 * @return The public key
	 */
	public PublicKey getPublicKey() 
	{
		return pubkey;
	}

	/**
	 * Sets the key pair's private key
	 */
	void setPrivateKey(PrivateKey privk) 
	{
		privkey = privk;
	}

	/**
	 * Returns the key pair's private key
	 * @return The private key
	 */
	public PrivateKey getPrivateKey() 
	{
		return privkey;
	}

	public int getKeyLength()
	{
		if(pubkey != null)
		{
			// For DH and DSA this is the bit length of the public value Y, not of the prime. Y can
			// have leading zero bits, so a 1024-bit group may report, for example, 1023.
			if(pubkey instanceof DHPublicKey) 
			{
				return ((DHPublicKey)pubkey).getY().bitLength();
			} 
			else if(pubkey instanceof DSAPublicKey) 
			{
				return ((DSAPublicKey)pubkey).getY().bitLength();
			} 
			else if(pubkey instanceof RSAPublicKey) 
			{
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

	/**
	 * The order matters here. export must run while the old password is still stored, because it
	 * opens the current content with that password. The content and the password are then replaced
	 * together.
	 */
	protected void setms(byte[] ms) throws AXSecurityException
	{
		// generate a random string to be used as password
		char[] rnd = getRndChars(20);
		String pwd = new String(rnd);
		// The value stored as the password comes from Crypto.rename over the random characters and
		// ms, not from the plain text.
		String encpwd = com.tibco.security.Crypto.rename(rnd, 2, ms);

		// export the key pair to a binary format
		byte[] cont = export(pwd);      

		// set the content 
		updateKey(cont, pwd);

		// set the encrypted password
		setPasswordAsIs(encpwd);            
	}

	/**
	 * This follows the same export-then-update order as setms, but stores the password through
	 * MiscUtil.encodeClearText instead of deriving it from ms.
	 */
	protected void clrms() throws AXSecurityException
	{
		// generate a random string to be used as password
		char[] rnd = getRndChars(20);
		String pwd = new String(rnd);

		// export the key pair to a binary format
		byte[] cont = export(pwd);      

		// store the exported content 
		updateKey(cont, pwd);

		// encode and set the password
		setPasswordAsIs(MiscUtil.encodeClearText(pwd));
	}

	public Element exp(Element root, XDesc xd) throws B2BException
	{
		Element rootElem = getExportRoot(root, "SshPrivateKeyCredential");

		rootElem.setAttribute("password", getPassword());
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
			root.appendChild(rootElem);
		}

		return rootElem;
	}
}
