/*
 * Represents an SSH public key credential whose stored content is the key text. onLoad parses that
 * content into a key object and caches its algorithm name, with subject and comment reset to
 * empty. update copies the fields and content from another instance of this class, or else hands
 * the source to a keystore helper. The cached key drives export to a formatted key file, the JCE
 * key view, a hex dump of the key parameters and the key length. XML export writes the content
 * compressed and Base64-encoded.
 */
package com.tibco.ax.fw.impl.om;

import com.maverick.ssh.SshKeyUtils;
import com.maverick.ssh.components.SshPublicKey;
import com.sshtools.publickey.SshPublicKeyFileFactory;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ISshPublicKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;

import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;

import org.w3c.dom.Element;

public class OmSshPublicKeyCredential extends OmCredential implements ISshPublicKeyCredential
{
	public static final String	CID			= "SPUBK";
	private String				subject		= null;
	private String				comment		= null;
	private String				algname		= null;
	private SshPublicKey		pubkey		= null;

	public OmSshPublicKeyCredential()
	{
		super(CID);
		setValue("group", null);
	}

	public OmSshPublicKeyCredential(OmStoreItem parent, String alias)
	{
		super(parent, alias, CID);
	}

	@Override
	public void onLoad()
	{
		super.onLoad();
		try
		{
			// The content bytes are decoded as UTF-8 text before parsing. Any failure, whether in
			// decoding or in parsing the key, becomes a BCRuntimeException that carries only the
			// cause's message.
			pubkey = SshKeyUtils.getPublicKey(new String(getContent(),"UTF-8"));						
			// Subject and comment are not taken from the key text, so they are always empty after
			// a load.
			subject = "";
			comment = "";
			algname = pubkey.getAlgorithm();
		}
		catch (Exception e) { throw new BCRuntimeException("Unable to load SSH Public Key: " + e.getMessage()); }
	}

	@Override
	public void update(Object source)
	{	
		if (source instanceof OmSshPublicKeyCredential) { 
			OmSshPublicKeyCredential cred = (OmSshPublicKeyCredential)source;
			setSubject(cred.getSubject());
			setComment(cred.getComment());
			setAlgorithm(cred.getAlgorithm());
			// The source's field is read directly, so both instances then refer to the same key
			// object.
			setPublicKey(cred.pubkey);
			// The raw content is copied along with the parsed fields.
			store(cred.getContent());				
		} else {
			// Any source that is not an instance of this class is passed to the keystore helper
			// obtained from m_ss.
			OmUtil.ks(m_ss).updateSshPublicKeyCredential(this, source);
		}
	}

	
	@Override
	public byte[] export(boolean sshcom)
	{
		try { 
			// Format 1 is chosen when sshcom is true and 0 otherwise, with an empty comment. Any
			// failure returns null, so callers must handle a null result.
			return SshPublicKeyFileFactory.create(pubkey,"",sshcom?1:0).getFormattedKey(); 
		}
		catch (Exception e)
		{
			return null;
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public BCCredentialType getFlavor()
	{
		return BCCredentialType.SSHPUBLICKEY;
	}

	void setSubject(String s)
	{
		subject = s;
	}

	@Override
	public String getSubject()
	{
		return subject;
	}

	void setComment(String c)
	{
		comment = c;
	}

	@Override
	public String getComment()
	{
		return comment;
	}

	void setAlgorithm(String a)
	{
		algname = a;
	}

	@Override
	public String getAlgorithm()
	{
		return algname;
	}

	void setPublicKey(SshPublicKey pk)
	{
		pubkey = pk;
	}

	@Override
	public PublicKey getPublicKey()
	{
		// Unlike the methods below, there is no null check here: calling this before onLoad or
		// setPublicKey throws NullPointerException.
		return pubkey.getJCEPublicKey();
	}

	@Override
	public String getPublicKeyAsString()
	{
		// Builds a run of "Name: 0x<hex>. " pairs; for example, an RSA exponent of 65537 gives
		// "Exponent: 0x10001. ". The result is empty when there is no key or the key type matches
		// none of the three checks.
		StringBuffer ret = new StringBuffer();
		if (pubkey != null)
		{
			if (pubkey.getJCEPublicKey() instanceof DHPublicKey)
			{
				DHPublicKey dhkey = (DHPublicKey)pubkey.getJCEPublicKey();
				DHParameterSpec params = dhkey.getParams();
				ret.append("Y: 0x" + dhkey.getY().toString(16) + ". ");
				ret.append("G: 0x" + params.getG().toString(16) + ". ");
				// L is an int rather than a BigInteger, so it is converted with
				// Integer.toHexString.
				ret.append("L: 0x" + Integer.toHexString(params.getL()) + ". ");
				ret.append("P: 0x" + params.getP().toString(16) + ". ");
			}
			if (pubkey.getJCEPublicKey() instanceof DSAPublicKey)
			{
				DSAPublicKey dsakey = (DSAPublicKey)pubkey.getJCEPublicKey();
				DSAParams params = dsakey.getParams();
				ret.append("Y: 0x" + dsakey.getY().toString(16) + ". ");
				ret.append("G: 0x" + params.getG().toString(16) + ". ");
				ret.append("P: 0x" + params.getP().toString(16) + ". ");
				ret.append("Q: 0x" + params.getQ().toString(16) + ". ");
			}
			if (pubkey.getJCEPublicKey() instanceof RSAPublicKey)
			{
				RSAPublicKey rsakey = (RSAPublicKey)pubkey.getJCEPublicKey();
				ret.append("Exponent: 0x" + rsakey.getPublicExponent().toString(16) + ". ");
				ret.append("Modulus: 0x" + rsakey.getModulus().toString(16) + ". ");
			}
		}
		return ret.toString();
	}

	@Override
	public int getKeyLength()
	{
		// For DH and DSA keys the length is the bit length of prime P, and for RSA keys it is the
		// bit length of the modulus, so a 2048-bit modulus returns 2048. The result is 0 when
		// there is no key or the key is of another type.
		if (pubkey != null)
		{
			if (pubkey.getJCEPublicKey() instanceof DHPublicKey)
			{
				return ((DHPublicKey)pubkey.getJCEPublicKey()).getParams().getP().bitLength();						
			}
			if (pubkey.getJCEPublicKey() instanceof DSAPublicKey)
			{
				return ((DSAPublicKey)pubkey.getJCEPublicKey()).getParams().getP().bitLength();						
			}
			if (pubkey.getJCEPublicKey() instanceof RSAPublicKey)
			{
				return ((RSAPublicKey)pubkey.getJCEPublicKey()).getModulus().bitLength();						
			}
		}
		return 0;
	}
	
	@Override
	public Element exp(Element element, XDesc descr) throws B2BException
	{
		Element rootElem = getExportRoot(element, "SshPublicKeyCredential");

		try
		{
			// Any exception here is swallowed, so the content attribute is simply left out and the
			// export continues.
			String cont = CompressionUtil.toCompressedBase64(getContent());
			if (cont == null) throw new BCSecurityException("Content couldn't be built.");
			rootElem.setAttribute("content", cont);
		}
		catch (Exception e)
		{
		}

		/* attempt to xmlify. */

		defaultExport(rootElem, descr);

		// The new element is attached only when a parent is given, but it is returned in either
		// case.
		if (element != null) element.appendChild(rootElem);
		return rootElem;
	}	
}
