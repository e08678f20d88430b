package com.tibco.ax.fw.cfg.keys;

import java.util.Date;

import org.bouncycastle.openpgp.PGPSecretKey;

/**
 * A container for a PGP key pairs (private and public), IPgpKeyPairType
 */
public interface IPgpPrivateKeyCredential extends ICredential {

	/**
	 * Signing and encryption keys are held as separate PGPSecretKey objects. Each has its own int
	 * algorithm code, key length, id and fingerprint, so read the getter that matches the key's
	 * use.
	 */
	public int getEncryptionAlgorithm();

	public int getSigningAlgorithm();

	public PGPSecretKey getSigningSecreteKey();

	public PGPSecretKey getEncryptionSecretKey();

	public int getEncryptionKeyLength();

	public int getSigningKeyLength();

	public void updateKey(Object keyData, String password);

	public byte[] export(String password, boolean base64Encoded);

	/**
	 * Exports this key.
	 * 
	 * @param exportEncryptionKeyOnly
	 *            send the public key only
	 */
	public byte[] export(String password, boolean base64Encoded, boolean exportEncryptionKeyOnly);

	public Date getCreationDate();

	public Date getExpirationDate();

	public String getSigningKeyFingerprint();

	public String getEncryptionKeyFingerprint();

	public String getSigningKeyId();

	public String getEncryptionKeyId();

	public String[] getUserIDs();
}
