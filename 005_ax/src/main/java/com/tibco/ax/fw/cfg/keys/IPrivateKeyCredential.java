package com.tibco.ax.fw.cfg.keys;

import com.tibco.security.Identity;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A container for a private key certificate. Note that this container can also hold just a public certificate since
 * that is required for PKCS7 envelopes.
 * 
 */
public interface IPrivateKeyCredential extends ICredential {

	/**
	 * Returns the type of certificate stored by this <code>IPrivateKeyCredential</code> object. These are unique to a
	 * certificates usage and not to the certificate itself (i.e. the certificate file exchange flavor).
	 * 
	 * @return the type of certificate stored in this object.
	 */
	public BCCertFileType getCertFlavor();

	/**
	 * Returns the password associated with this certificate as a <code>String</code>. This method can be used instead
	 * of accessing the <code>SharedSecret</code> directly when using the
	 * <code>CertificateSecret</code> XI Resource. Note that it is recommended that you use the
	 * <code>getSharedSecret()</code> method directly to access the password byte array when and wherever possible
	 * because this will contain a more secure representation of the password. To further secure data, setting the
	 * value of the string returned in this method to "0" is recommended.
	 * 
	 * @return the clear-text contents of the certificate creation password.
	 */
	public String getPasswordAsString();

	/**
	 * Sets the type of certificate stored by the <code>CertificateStoreItem</code>.
	 * 
	 * @param pNewCertType
	 *            - the new certificate type.
	 */
	public void setCertFlavor(BCCertFileType pNewCertType);

	/**
	 * Sets the password associated with this certificate object.
	 * 
	 * @param pNewPassword
	 *            - the new password for this object.
	 */
	public void setPassword(String pNewPassword);

	/**
	 * Returns the private key used for signing.
	 * 
	 * @return the signing key.
	 */
	public PrivateKey getSigningKey();

	/**
	 * Returns the private key used for decryption.
	 * 
	 * @return the decryption key.
	 */
	public PrivateKey getDecryptionKey();

	/**
	 * Returns the host certificate for this credential.
	 * 
	 * @return the <code>X509Certificate</code> this credential is based on.
	 */
	public X509Certificate getHostCertificate();

	/**
	 * Returns the certificates necessary to build an encryption cert chain.
	 * 
	 * @return an array of <code>X509Certificate</code>s
	 */
	public X509Certificate[] getEncryptionCertChain();

	/**
	 * Returns the certificates necessary to build a verification cert chain.
	 * 
	 * @return an array of <code>X509Certificate</code>s
	 */
	public X509Certificate[] getVerificationCertChain();

	/**
	 * Returns the certificate in the designated file format.
	 * 
	 * @param pFormatType
	 *            the format to export the certificate as.
	 * @param pEncoding
	 *            the encoding scheme for the data returned to the user.
	 * @return a <code>byte[]</code> containing the file contents in the designated format, or null if the
	 *         data can't be recovered.
	 */
	public byte[] export(BCCertExportFormat pFormatType, String pEncoding);

	/**
	 * Updates this certificate item in the key store with the new certificate resource provided. This is useful for
	 * importing new certificates when the name of the original certificate should not change.
	 * 
	 * @param pCert
	 *            - the certificate to use in this item.
	 * @param pPassword
	 *            - the password used to access the certificate (perhaps different from the original)
	 */
	public void updateKey(Object pCert, String pPassword);

	/**
	 * Returns The identity associated with this certificate, as used for SSL authentication.
	 * 
	 * @return the (private-key) identity.
	 */
	public Identity getIdentity();
}
