package com.tibco.ax.fw.cfg.keys;

import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A container for a SSH private key credential. Note that this container can also hold just a
 * public key.
 * 
 */
public interface ISshPrivateKeyCredential extends ICredential {
	/**
	 * Returns the subject
	 */
	public String getSubject();

	/**
	 * Returns the comment
	 */
	public String getComment();

	/**
	 * Returns the algorithm
	 */
	public String getAlgorithm();

	/**
	 * Returns the public key
	 */
	public PublicKey getPublicKey();

	/**
	 * Returns the private key
	 */
	public PrivateKey getPrivateKey();

	/**
	 * Returns the length of the key in bits
	 */
	public int getKeyLength();

	/**
	 * Updates this ssh private key in the key store with the new key file.
	 * 
	 * @param pKeyData
	 *            - the key data to use for this item.
	 * @param pPassword
	 *            - the password used to access the key (perhaps different from the original or may be empty if no password)
	 */
	public void updateKey(Object pKeyData, String pPassword);

	/**
	 * Returns the ssh key in the designated file format.
	 * 
	 * @param pPassword
	 *            the password to protect the key file or may be empty if no password
	 * @return a <code>byte[]</code> containing the key file contents in the designated format, or null if
	 *         the data can't be recovered.
	 */
	public byte[] export(String pPassword);
}
