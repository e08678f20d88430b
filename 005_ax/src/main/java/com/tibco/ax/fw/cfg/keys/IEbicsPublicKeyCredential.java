package com.tibco.ax.fw.cfg.keys;

/**
 * A container for an eBICS key pairs (public key does not require a password).
 * 
 */
public interface IEbicsPublicKeyCredential extends ICredential {
	/**
	 * An enumeration of key types.
	 */
	public enum KeyType {
		/**
		 * Distinct type from IEbicsPrivateKeyCredential.KeyType despite equal constants; convert
		 * between them by name().
		 */
		UNKNOWN, A004, A005, A006, // User private key
		E001, E002,
		X001, X002,
	}

	public KeyType getKeyType();

	public String getUserID();

	public void update(final Object keyData);

	public byte[] export();
}
