package com.tibco.ax.fw.cfg.keys;

import com.maverick.ssh.components.SshPrivateKey;
import com.maverick.ssh.components.SshPublicKey;

/**
 * SSH private key. Ops used by other parts of the system: get the private and
 * public keys.
 */
public interface ISshPrivateKeyCredential extends ICredential {

	/**
	 * The subject name.
	 */
	String getSubject();

	/**
	 * Its comment, if any.
	 * 
	 * @return may be null
	 */
	String getComment();

	/**
	 * Its algorithm.
	 * 
	 * @return dsa or rsa
	 */
	String getAlgorithm();

	/**
	 * Its public key object.
	 * 
	 * @return public key
	 */
	SshPublicKey getPublicKey();

	/**
	 * The private key object.
	 * 
	 * @return private key
	 */
	SshPrivateKey getPrivateKey();

	/**
	 * Its key length.
	 * 
	 * @return key length
	 */
	int getKeyLength();

	/**
	 * Reset this key.
	 * 
	 * @param key input stream or credential
	 * @param passwd can be null
	 */
	void updateKey(Object key, String passwd);

	/**
	 * Export the key
	 * 
	 * @param passwd can be null
	 * @return the key data in the pkcs8 format
	 */
	byte[] export(String passwd);
}
