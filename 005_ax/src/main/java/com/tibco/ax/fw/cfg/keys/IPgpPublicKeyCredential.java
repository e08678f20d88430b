/*
 * Defines a PGP public-key credential that holds one signing key and one encryption key, each with
 * its own length, fingerprint, algorithm and key id, plus one set of dates and user IDs.
 */
package com.tibco.ax.fw.cfg.keys;

import java.util.Date;

import org.bouncycastle.openpgp.PGPPublicKey;

/**
 * A container for a PGP public key.
 */
public interface IPgpPublicKeyCredential extends ICredential {

	/**
	 * The key arrives as an untyped Object, so the implementation, not the compiler, decides which
	 * input forms it accepts.
	 */
	public void update(Object keyData);

	public byte[] export(boolean base64Encoded);

	public PGPPublicKey getSigningPublicKey();

	public PGPPublicKey getEncryptionPublicKey();

	public Date getCreationDate();

	public Date getExpirationDate();

	public int getSigningKeyLength();

	public String getSigningKeyFingerprint();

	public int getSigningAlgorithm();

	public String getSigningKeyId();

	public int getEncryptionKeyLength();

	public String getEncryptionKeyFingerprint();

	public int getEncryptionAlgorithm();

	public String getEncryptionKeyId();

	public String[] getUserIDs();
}
