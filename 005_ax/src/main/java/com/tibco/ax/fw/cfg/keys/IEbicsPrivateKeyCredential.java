package com.tibco.ax.fw.cfg.keys;

/**
 * A container for an eBICS key pairs(private requires a password).
 * 
 */
public interface IEbicsPrivateKeyCredential extends ICredential {
	/**
	 * An enumeration of key types.
	 */
	public enum KeyType {
		/**
		 * Same constants as IEbicsPublicKeyCredential.KeyType, but a distinct type; convert
		 * between the two by name().
		 */
		UNKNOWN,
		A004,
		A005,
		A006, // User private key
		E001,
		E002,
		X001,
		X002,
	}

	public KeyType getKeyType();

	public String getUserID();

	public void update(final Object keyData, final String password);

	public byte[] export(String password);
}
