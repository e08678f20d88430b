/*
 * Represents a stored PGP private key credential whose 'content' value is a serialized ArrayList
 * holding the private key bytes at index 0 and the public key bytes at index 1. onLoad parses the
 * private bytes through OmPgpKeyUtils without a password check and caches the keys and their
 * descriptive fields for the getters. export returns stored bytes, as stored or converted to
 * binary, and exp writes the credential into an XML element. Replacing the key is delegated to the
 * store's ksHelper property.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.IPgpPrivateKeyCredential;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCSecurityException;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.openpgp.PGPSecretKey;
import org.w3c.dom.Element;

public class OmPgpPrivateKeyCredential extends OmCredential implements IPgpPrivateKeyCredential {
	/**
	 * Credential type identifier passed to the base class by both constructors.
	 */
	public static final String CID = "PGPPRVK";

	/**
	 * Filled by init; stays null when loading fails, and the encryption key is also null when the
	 * key has no subkey.
	 */
	PGPSecretKey signingSecretKey;
	PGPSecretKey encryptionSecretKey;
	Date creationDate;
	Date expirationDate;
	int signingKeyLength;
	String signingKeyFingerprint;
	int signingAlgorithm;
	String signingKeyId;
	int encryptionKeyLength;
	String encryptionKeyFingerprint;
	int encryptionAlgorithm;
	String encryptionKeyId;
	String[] userIDs;
	
	public OmPgpPrivateKeyCredential()
	{
		super(CID);
		setValue("group",null);
	}

	@Override
	public BCCredentialType getFlavor() {
		return BCCredentialType.PGPPRIVATEKEY;
	}
	
	public OmPgpPrivateKeyCredential(OmStoreItem storeItem, String alias)
	{
		super(storeItem, alias, CID );
	}
	
	@Override
	public void onLoad() {
		super.onLoad();
		try{
			init();
		}catch(Exception e){
			TracerFactory.getTracer().error("Unable to load PGP secret key '"+getName()+"' "+e.getMessage()+". Ignoring...");
		}
	}
	
	private void init() throws Exception {
		init(null);
	}

	/**
	 * checkPwd is false, so pwd is never needed and the secret keys are cached still encrypted.
	 */
	private void init(String pwd) throws Exception {
		byte[] keyContent = getContent();
		
		OmPgpKeyProps props = OmPgpKeyUtils.parsePgpPrivateKeyContent(keyContent, pwd, false);
		signingSecretKey = props.getSigningSecretKey();
		encryptionSecretKey = props.getEncryptionSecreteKey();
		
		creationDate = props.getCreationDate();
		expirationDate = props.getExpirationDate();
		signingKeyLength = props.getSigningKeyLength();
		signingKeyFingerprint = props.getSigningKeyFingerprint();
		signingAlgorithm = props.getSigningAlgorithm();
		signingKeyId = props.getSigningKeyId();
		encryptionKeyLength = props.getEncryptionKeyLength();
		encryptionKeyFingerprint = props.getEncryptionKeyFingerprint();
		encryptionAlgorithm = props.getEncryptionAlgorithm();
		encryptionKeyId = props.getEncryptionKeyId();
		userIDs = props.getUserIDs();
		
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void updateKey(Object source, String pwd) {
		// The helper is looked up on each call from the store returned by OmUtil.sos and performs
		// the actual update of this credential.
		SOStore store = OmUtil.sos(m_ss);
		OmKSHelper key = (OmKSHelper)store.getProperty("ksHelper");
		key.updatePgpPrivateKeyCredential(this, source, pwd);
	}

	@Override
	public byte[] export(String password, boolean ascii) {
		boolean priv = true;
		return export(password, ascii, priv);
	}
	
	@Override
	public byte[] export(String password, boolean ascii, boolean priv) {
		// A private export needs the exact stored password, and password must be non-null because
		// equals is called on it. With ascii the stored bytes are returned unchanged; otherwise
		// getBinaryKeyContent converts them, BCSecurityException passes through and other failures
		// are wrapped.
		if (priv == true) {
			byte[] content = getContent();
			String existingPwd = getPasswordAsString(); 
			if (!password.equals(existingPwd)) 
				throw new BCSecurityException("PGP private key cannot be exported, wrong password was provided.");
			if (ascii)
				return content;
			else {
				try {
					byte[] binContent = OmPgpKeyUtils.getBinaryKeyContent(content);
					return binContent;
					
				} catch (Exception e) {
					if(e instanceof BCSecurityException)
						throw (BCSecurityException)e;
					else
						throw new BCSecurityException("Failed to convert PGP key content. ", e);
				}
			}
		}
		else {
			//Export public keys
			byte[]content=getPublicContent();
			// Public export needs no password; when no public part is stored, content is null, so
			// ascii returns null and getBinaryKeyContent rejects it as empty.
			if (ascii)
				return content;
			else {
				try {
					byte[] binContent = OmPgpKeyUtils.getBinaryKeyContent(content);
					return binContent;
					
				} catch (Exception e) {
					if(e instanceof BCSecurityException)
						throw (BCSecurityException)e;
					else
						throw new BCSecurityException("Failed to convert PGP key content. ", e);
				}
			}	
		}
	}
	
	@Override
	public Element exp( Element pp, XDesc descr ) throws B2BException
	{
		// The password attribute is written first and a content failure is only logged, so the
		// element is still returned and appended, just without a content attribute.
		Element e = getExportRoot(pp, "PgpPrivateKeyCredential");
		e.setAttribute("password", getPassword());
		try {
			// use base64 to prevent data loss for binary file
			String cont = CompressionUtil.toCompressedBase64(getContent());
			if(cont == null)
				throw new BCSecurityException("Content couldn't be built.");			
			e.setAttribute("content", cont);
		} catch (Exception ex) {
			TracerFactory.getTracer().error(
					"Unable to export content of PGP private key '" + getName() + "' " + ex.getMessage());
		}
		
		defaultExport( e, descr );
		
		if( pp != null )
			pp.appendChild(e);

		return e;
	}

	@Override
	public PGPSecretKey getSigningSecreteKey() {
		return signingSecretKey;
	}

	@Override
	public PGPSecretKey getEncryptionSecretKey() {
		return encryptionSecretKey;
	}

	@Override
	public Date getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(Date creationDate) {
		this.creationDate = creationDate;
	}

	@Override
	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	@Override
	public int getSigningKeyLength() {
		return signingKeyLength;
	}

	public void setSigningKeyLength(int signingKeyLength) {
		this.signingKeyLength = signingKeyLength;
	}

	@Override
	public String getSigningKeyFingerprint() {
		return signingKeyFingerprint;
	}

	public void setSigningKeyFingerprint(String signingKeyFingerprint) {
		this.signingKeyFingerprint = signingKeyFingerprint;
	}

	@Override
	public int getSigningAlgorithm() {
		return signingAlgorithm;
	}

	public void setSigningAlgorithm(int signingAlgorithm) {
		this.signingAlgorithm = signingAlgorithm;
	}

	@Override
	public String getSigningKeyId() {
		return signingKeyId;
	}

	public void setSigningKeyId(String signingKeyId) {
		this.signingKeyId = signingKeyId;
	}

	@Override
	public int getEncryptionKeyLength() {
		return encryptionKeyLength;
	}

	public void setEncryptionKeyLength(int encryptionKeyLength) {
		this.encryptionKeyLength = encryptionKeyLength;
	}

	@Override
	public String getEncryptionKeyFingerprint() {
		return encryptionKeyFingerprint;
	}

	public void setEncryptionKeyFingerprint(String encryptionKeyFingerprint) {
		this.encryptionKeyFingerprint = encryptionKeyFingerprint;
	}

	@Override
	public int getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}

	public void setEncryptionAlgorithm(int encryptionAlgorithm) {
		this.encryptionAlgorithm = encryptionAlgorithm;
	}

	@Override
	public String getEncryptionKeyId() {
		return encryptionKeyId;
	}

	public void setEncryptionKeyId(String encryptionKeyId) {
		this.encryptionKeyId = encryptionKeyId;
	}

	@Override
	public String[] getUserIDs() {
		return userIDs;
	}

	public void setUserIDs(String[] userIDs) {
		this.userIDs = userIDs;
	}
	/**
	 * Deserializes the stored list on every call and returns entry 0, or null when the list is
	 * null or empty; read or class errors become BCSecurityException.
	 */
	@Override
	public byte[] getContent()
	{
		/**
		 * Array: index 0: private content, 1: public content
		 */
		byte[] content = getValueAsBytes("content");
		byte[] privContent=null;
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(content);
			ObjectInputStream ois = openContentStream(bis);
			final java.util.ArrayList list = (ArrayList) ois.readObject();
			if(list!=null&&list.size()>0)
			privContent=(byte[]) list.get(0);
		} catch (IOException e) {
			throw new BCSecurityException("Content stored in PGP private key item is invalid.", e);
		} catch (ClassNotFoundException cnfe) {
			throw new BCSecurityException("Content stored in PGP private key item is invalid.");
		}
	     
		return privContent;
	}
	/**
	 * Returns entry 1, or null when the list has fewer than two entries. Unlike getContent, an
	 * IOException, including a filter rejection, is swallowed and also yields null.
	 */
	public byte[] getPublicContent(){
		byte[] content = getValueAsBytes("content");
		byte[] pubContent=null;
		try
		{
			ByteArrayInputStream bis = new ByteArrayInputStream(content);
			ObjectInputStream ois = openContentStream(bis);
			final java.util.ArrayList list = (ArrayList) ois.readObject();
			if(list!=null&&list.size()>1)
	        pubContent=(byte[]) list.get(1);
		} catch (IOException e) {
		} catch (ClassNotFoundException cnfe) {
			throw new BCSecurityException("No PGP public key content found in PGP private key item.");
		}
		
		return 	pubContent;
	}

	/**
	 * Only ArrayList, byte[] and Object[] may be deserialized; Object[] is needed because
	 * ArrayList checks its backing array against the filter while reading. Filter calls without a
	 * class, such as depth or reference checks, are left UNDECIDED, and any other class is
	 * rejected, which makes readObject throw an InvalidClassException.
	 */
	private static ObjectInputStream openContentStream(ByteArrayInputStream bis) throws IOException {
		ObjectInputStream ois = new ObjectInputStream(bis);
		ois.setObjectInputFilter(info -> {
			Class<?> c = info.serialClass();
			if (c == null)
				return ObjectInputFilter.Status.UNDECIDED;
			if (c == ArrayList.class || c == byte[].class || c == Object[].class)
				return ObjectInputFilter.Status.ALLOWED;
			return ObjectInputFilter.Status.REJECTED;
		});
		return ois;
	}
}
