/*
 * Declares a key store item that wraps a certificate. It exposes the certificate in two object
 * forms, its trusted CAs, accessors for its distinguished name components, and export to bytes in
 * a chosen BCCertExportFormat.
 */
package com.tibco.ax.fw.cfg.keys;

import com.tibco.security.Cert;

import java.security.Principal;
import java.security.cert.X509Certificate;

/**
 * ICertificates to support X.509 and other Certificate types
 */
public interface ICertificate extends IKeyStoreItem 
{
	Cert [] getTrustedCAs();
	X509Certificate [] getTrustedCertificates();
	Principal  getDistinguishedName();
	X509Certificate getCertificate();
	// Distinguished Name Support
   	String getDNUserName();
	String getDNFriendlyName();
	String getDNCommonName();
	String getDNState();
	String getDNOrganization();
	String getDNOrganizationUnit();
	String getDNCountry();
	String getDNLocality();
    byte [] exportCertificate(BCCertExportFormat bcFormat);
    byte [] exportCertificate(BCCertExportFormat format, boolean aServerM);
	Cert getCert();
}
