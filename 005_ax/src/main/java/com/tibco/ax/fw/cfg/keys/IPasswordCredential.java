package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.crypto.SharedSecret;

/**
 * A container for a password credential item. Note that this credential contains a name, username and password.
 * 
 */
public interface IPasswordCredential extends ICredential {

	/**
	 * Returns the <code>SharedSecret</code> object contained in the password item. This can be used to instantiate a
	 * <code>CryptoContext</code> from the Ax-fw-security library. The <code>SharedSecret</code> will contain the
	 * password that was used to add this item.
	 * 
	 * @param pEncAlgo
	 *            the encryption algorithm type used for the shared secret.
	 * @return the <code>SharedSecret</code> proving that the password has been verified.
	 */
	public SharedSecret getSharedSecret(String pEncAlgo);

	/**
	 * Returns the user associated with this password item.
	 * 
	 * @return the username for this password item.
	 */
	public String getUsername();

	/**
	 * Returns the password associated with this password item as a <code>String</code>. This method can be used
	 * instead of <code>getSharedSecret()</code> when using the
	 * <code>PasswordSecret</code> XI Resource. Note that it is recommended that you use the <code>getSharedSecret()</code>
	 * method when possible because this will contain the same value represented as a byte array. To further secure
	 * data, it is recommended that the contents of this string be overwritten immediately after use.
	 * 
	 * @return the contents of the password contained in this password item as a string.
	 */
	public String getPasswordAsString();

	/**
	 * Sets the username associated with this password item. This method is used internally when updating the password
	 * item using the XI Resource parameter.
	 * 
	 * @param pUsername
	 *            the new username to set.
	 */
	public void setUsername(String pUsername);

	/**
	 * Sets the password associated with this credential. This method is used internally when updating the password
	 * credential using the XI Resource parameter.
	 * <p>
	 * It is recommended that this method not be used because invoking <code>ICredential.update()</code> with an
	 * existing <code>SharedSecret</code> will accomplish the same function in an immutable fashion.
	 * </p>
	 * 
	 * @param pNewPassword
	 *            - the new password to set.
	 */
	public void setPassword(String pNewPassword);
}
