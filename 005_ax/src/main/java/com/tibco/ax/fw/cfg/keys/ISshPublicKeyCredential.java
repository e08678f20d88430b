package com.tibco.ax.fw.cfg.keys;

import java.security.PublicKey;

/**
 * A container for an SSH public key credential.
 * 
 */
public interface ISshPublicKeyCredential extends ICredential {
	/**
	 * Returns the subject(host)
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
	 * Returns the public key as a string
	 */
	public String getPublicKeyAsString();

	/**
	 * Returns the length of the key in bits
	 */
	public int getKeyLength();

	/**
	 * Updates this ssh credential in the key store with the new key data provided. This is useful for
	 * importing new keys when the name of the original credential should not change.
	 * 
	 * @param pKeyData
	 *            - the key data to use for this item.
	 */
	public void update(Object pKeyData);

	/**
	 * Returns the key in the designated file format.
	 * 
	 * @param pFormatType
	 *            the flag selecting the format to export the key as.
	 * @return a <code>byte[]</code> containing the file contents in the designated format, or null if the
	 *         data can't be recovered.
	 */
	public byte[] export(boolean pFormatType);
}
