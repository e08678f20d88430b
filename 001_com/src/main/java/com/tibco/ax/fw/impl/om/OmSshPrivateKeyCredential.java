/*
 * Wraps an SSH private key kept as encoded bytes in the credential store. On load, the bytes are
 * decoded with the stored password into a key pair, and its private key, public key and algorithm
 * name are cached in fields that the getters and getKeyLength read. export re-encodes the key
 * under a new password; setms and clrms use it to move the key to a random password before storing
 * the new content and password. exp writes the password and compressed content into an XML
 * element.
 */
package com.tibco.ax.fw.impl.om;

import com.maverick.ssh.components.SshKeyPair;
import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;
import com.maverick.util.SshKeyUtils;
import com.sshtools.publickey.SshPrivateKeyFileFactory;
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
import com.tibco.security.Crypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.interfaces.DHPublicKey;

import org.w3c.dom.Element;

public class OmSshPrivateKeyCredential extends OmCredential implements ISshPrivateKeyCredential {

	public static final String CID = "SPRVK"; //$NON-NLS-1$

	/**
	 * init resets subject and comment to empty; otherwise they change only through the
	 * package-private setters.
	 */
	private String subject = null;

	private String comment = null;

	private String algname = null;

	private SshPrivateKey privkey = null;

	private SshPublicKey pubkey = null;

	public OmSshPrivateKeyCredential() {
		super(CID);
		setValue("group", null);

	}

	public OmSshPrivateKeyCredential(OmStoreItem store, String alias) {
		super(store, alias, CID);
	}

	@Override
	public void onLoad() {
		// A key that cannot be decoded is logged and skipped, so the cached fields keep their
		// earlier values (null on a fresh object) and the getters can return null, with
		// getKeyLength returning 0.
		super.onLoad();
		try {
			init();
		} catch (Exception e) {
			TracerFactory.getTracer().error("Unable to load SSH private key '" + getName() + "' " + e.getMessage() + ". Ignoring..."); //$NON-NLS-2$
		}
	}

	private void init() throws Exception {
		init(null);
	}

	private void init(String pwd) throws Exception {

		InputStream is = new ByteArrayInputStream(getContent());
		// A null argument means the stored password is used.
		String password = pwd == null ? getPasswordAsString() : pwd;

		SshKeyPair kpair = SshKeyUtils.getPrivateKey(is, password);

		subject = ""; //$NON-NLS-1$
		comment = ""; //$NON-NLS-1$
		privkey = kpair.getPrivateKey();
		pubkey = kpair.getPublicKey();

		algname = kpair.getPrivateKey().getAlgorithm();

	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public BCCredentialType getFlavor() {
		return BCCredentialType.SSHPRIVATEKEY;
	}

	@Override
	public void updateKey(Object source, String pwd) {
		SOStore store = OmUtil.sos(m_ss);
		OmKSHelper key = (OmKSHelper) store.getProperty("ksHelper");
		key.updateSshPrivateKeyCredential(this, source, pwd);
	}

	@Override
	public byte[] export(String password) {
		try {
			// Decodes the stored content with the current stored password and re-encodes the same
			// key pair under the given one; any failure returns null instead of throwing.
			SshKeyPair keyPair = com.maverick.ssh.SshKeyUtils
					.getPrivateKey(new ByteArrayInputStream(getContent()), getPasswordAsString());

			return SshPrivateKeyFileFactory.create(keyPair, password, "", 0).getFormattedKey();
		} catch (Exception e) {
			return null;
		}
	}

	void setSubject(String subject) {
		this.subject = subject;
	}

	@Override
	public String getSubject() {
		return subject;
	}

	void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public String getComment() {
		return comment;
	}

	void setAlgorithm(String algorithm) {
		this.algname = algorithm;
	}

	@Override
	public String getAlgorithm() {
		return algname;
	}

	void setPublicKey(SshPublicKey key) {
		this.pubkey = key;
	}

	@Override
	public SshPublicKey getPublicKey() {
		return pubkey;
	}

	void setPrivateKey(SshPrivateKey key) {
		this.privkey = key;
	}

	@Override
	public SshPrivateKey getPrivateKey() {
		return privkey;
	}

	@Override
	public int getKeyLength() {
		// Key size in bits: the modulus for RSA and the prime p for DSA and DH, so a 2048-bit RSA
		// key gives 2048. Other key types and an undecoded key give 0.
		if (pubkey != null) {
			if (pubkey.getJCEPublicKey() instanceof DHPublicKey) {
				return ((DHPublicKey) pubkey.getJCEPublicKey()).getParams().getP().bitLength();
			} else if (pubkey.getJCEPublicKey() instanceof DSAPublicKey) {
				return ((DSAPublicKey) pubkey.getJCEPublicKey()).getParams().getP().bitLength();
			} else if (pubkey.getJCEPublicKey() instanceof RSAPublicKey) {
				return ((RSAPublicKey) pubkey.getJCEPublicKey()).getModulus().bitLength();
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}

	@Override
	protected void setms(byte[] key) throws AXSecurityException {
		// Export runs first, while the stored password can still decode the content. The 20 random
		// characters become the new password, and that password is stored only after updateKey has
		// saved the re-encoded content, here passed through Crypto.rename with the given key.
		char[] rndChars = getRndChars(20);
		String pwdStr = new String(rndChars);
		String encpwd = Crypto.rename(rndChars, 2, key);
		byte[] cont = export(pwdStr);
		updateKey(cont, pwdStr);
		setPasswordAsIs(encpwd);
	}

	@Override
	protected void clrms() throws AXSecurityException {
		// Same rotation as setms, but the new password is stored through encodeClearText and no
		// key is used.
		char[] rndChars = getRndChars(20);
		String pwdStr = new String(rndChars);
		byte[] cont = export(pwdStr);
		updateKey(cont, pwdStr);
		setPasswordAsIs(MiscUtil.encodeClearText(pwdStr));
	}

	@Override
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, "SshPrivateKeyCredential");
		// The password attribute takes getPassword unchanged. The content is compressed and
		// Base64-encoded, and if that fails the element is exported without a content attribute.
		rootElem.setAttribute("password", getPassword());
		try {
			String cont = CompressionUtil.toCompressedBase64(this.getContent());
			if (cont != null)
				rootElem.setAttribute("content", cont);
			else
				throw new BCSecurityException("Content couldn't be built.");
		} catch (Exception e) {
		}

		defaultExport(rootElem, descr);
		if (element != null)
			element.appendChild(rootElem);
		return rootElem;
	}

}
