package com.tibco.ax.fw.cfg.keys;

/**
 * ICertificateCredential is a credential that is also a certificate
 */
public interface ICertificateCredential extends ICredential, ICertificate {
	/** Updates the certificate content.
	 */

	void updateCert(Object store);
}
