/*
 * Exposes a serializable RSA public key with its user id and key type, plus an X.509 certificate
 * and a flag telling whether one is present.
 */
package com.tibco.ax.fw.ebics;

import java.io.Serializable;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

public interface IEbicsGenericPublicKey extends Serializable {

	public String getUserID();
	
	public RSAPublicKey getPublicKey();
	
	public String getKeyType();
	
	public X509Certificate getCertificate();
	
	public boolean hasCertificate();
}
