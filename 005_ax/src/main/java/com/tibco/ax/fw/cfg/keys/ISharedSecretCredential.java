package com.tibco.ax.fw.cfg.keys;

/**
 * A container for a shared secret credential item. Note that this credential contains a single password and can be
 * used to store just a secret.
 * 
 */
public interface ISharedSecretCredential extends ICredential {

	/**
	 * Returns the password associated with this secret item as a <code>String</code>. This method can be used instead
	 * of accessing the <code>SharedSecret</code> directly when using the
	 * <code>SharedSecret</code> XI Resource. Note that it is recommended that you use the <code>getSharedSecret()</code>
	 * method directly to access the password byte array when and wherever possible because this will contain a more
	 * secure representation of the password. To further secure data, setting the value of the string returned in this
	 * method to "0" is recommended.
	 * 
	 * @return the clear-text contents of the certificate creation secret.
	 */
	public String getSecretAsString();

	/**
	 * Sets the secret associated with this credential. This method is used internally when updating the secret
	 * credential using the XI Resource parameter.
	 * <p>
	 * It is recommended that this method not be used because invoking <code>ICredential.update()</code> with an
	 * existing secret will accomplish the same function in an immutable fashion.
	 * </p>
	 * 
	 * @param pNewSecret
	 *            - the new secret to set.
	 */
	public void setSecret(String pNewSecret);
}
