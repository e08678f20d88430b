package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.crypto.CSR;
import com.tibco.security.DN;

/**
 * A container for a certificate to be submitted (based on a certificate signing request).
 * 
 */
public interface IPendingCertificate extends IKeyStoreItem {

	/**
	 * Returns this <strong>pending</strong> certificate. A
	 * pending certificate contains data and utility methods for saving the CA response once received.
	 * 
	 * @return a <code>CSR</code> (certificate signing request) containing the pending certificate.
	 */
	public CSR getPendingCertificate();

	/**
	 * Sets the certificate signing request for this CSR.
	 * 
	 * @param pCSR
	 *            - the certificate signing request to set.
	 */
	public void setCSR(CSR pCSR);

	/**
	 * Generate a certificate request (CR) to be sent to a CA.
	 * 
	 * @param pSeq
	 *            number of the request within this batch
	 */
	public void generateCertRequest(int pSeq);

	/**
	 * Returns the distinguished name (DN) associated with this requested certificate.
	 * 
	 * @return DN the DN of this requested certificate
	 */
	public DN getDN();

	/**
	 * This method will copy the pending certificate to a host certificate and save it under the configured URL for
	 * this store item. The pending certificate must have an associated CA certificate (which should be stored using the
	 * IPendingCertificate::addCaCertificate(byte[]) method).
	 */
	public void moveToHostCertificate();

	/**
	 * Sets the password associated with this certificate object.
	 * 
	 * @param pNewPassword
	 *            - the new password for this object.
	 */
	public void setPassword(String pNewPassword);

	/**
	 * Returns the password associated with this certificate as a <code>String</code>. This method can be used instead
	 * of accessing the <code>SharedSecret</code> directly when using the
	 * <code>CertificateSecret</code> XI Resource. Note that it is recommended that you use the
	 * <code>getSharedSecret()</code> method directly to access the password byte array when and wherever possible
	 * because this will contain a more secure representation of the password. To further secure data, setting the value
	 * of the string returned in this method to "0" is recommended.
	 * 
	 * @return the clear-text contents of the certificate creation password.
	 */
	public String getPasswordAsString();

	/**
	 * Returns an array containing the names of the CA's that comprise the CA chain for this cert.
	 * 
	 * @return the CA chain
	 */
	public String[] getCompletedCAChain();

	/**
	 * Returns the next CA chain name we need to submit to.
	 * 
	 * @return a <code>String</code> containing the next needed CA for a complete chain
	 */
	public String getNextNeededCA();

	/**
	 * Returns the current state of this certificate signing request. This is one of CSR_NEW, CSR_INPROGRESS or
	 * CSR_COMPLETED.
	 * 
	 * @return int indicating the state of this CSR object.
	 */
	public int getCSRState();

	/**
	 * Set the key length for this csr.
	 * 
	 * @param pKeyLength
	 *            key length.
	 */
	public void setKeyLength(int pKeyLength);

	/**
	 * Return the key length of the pending certificate.
	 * 
	 * @return the key length, or -1 if the certificate has not yet been parsed
	 */
	public int getKeyLength();

	/**
	 * Saves a response received from the next CA in the list of CAs in the CAChain. Using this method, a pending
	 * certificate can be converted to a valid certificate.
	 * 
	 * @param pResponse
	 *            the newReq to be added to the list of CA responses
	 */
	public void addCaResponse(byte[] pResponse);

	/**
	 * Set the list of CA responses to contain a single response.
	 * 
	 * @param pResponseList
	 *            the response to set
	 */
	public void setCaResponse(byte[] pResponseList);

	/**
	 * Returns a the list of all CA responses stored in this object.
	 * 
	 * @return the byte[] the received from the file
	 */
	public byte[] getCaResponseBytes();

	/**
	 * Saves a certificate received from the CA.
	 * 
	 * @param pResponse
	 *            the certificate to be added
	 */
	public void addCaCertificate(byte[] pResponse);

	/**
	 * set a certificate from a CA.
	 * 
	 * @param pResponseList
	 *            the certificate to set
	 */
	public void setCaCertificate(byte[] pResponseList);

	/**
	 * Returns the CA certs as a byte array
	 * 
	 * @return the byte[] the received from the file
	 */
	public byte[] getCaCertificateBytes();

}
