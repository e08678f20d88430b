/*
 * Declares lookup of a user's X509 certificate, stepping to a next certificate, and disposal.
 */
package com.tibco.ax.fw.crypto;

import java.security.cert.X509Certificate;

public interface X500 {
	public X509Certificate getUserCertificate(String user) throws CryptoException;
	public X509Certificate getNextCertificate() throws CryptoException;
	public void dispose();
}
