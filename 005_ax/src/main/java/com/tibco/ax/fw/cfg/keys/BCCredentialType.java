/*
 * Defines a closed set of eleven credential kinds, covering keys, certificates, passwords, shared
 * secrets, pending requests, and PGP, SSH and EBICS keys, as singleton constants. fromString
 * resolves text to a constant and also accepts two fixed alias strings. The isPrivateKey and
 * isCert tests build on fromString. iniz registers every constant with the schema under one type
 * name.
 */
package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCCredentialType extends BCEnumeration 
{
	private BCCredentialType() { }
		   
	public static final BCCredentialType PRIVATEKEY   = new BCCredentialType();
	public static final BCCredentialType CERTIFICATE =  new BCCredentialType();
	public static final BCCredentialType PASSWORD     = new BCCredentialType();
	public static final BCCredentialType SHAREDSECRET = new BCCredentialType();
	public static final BCCredentialType PENDINGCERTREQUEST = new BCCredentialType();
	public static final BCCredentialType PGPPRIVATEKEY = new BCCredentialType();
    public static final BCCredentialType PGPPUBLICKEY = new BCCredentialType();
	public static final BCCredentialType SSHPRIVATEKEY = new BCCredentialType();
	public static final BCCredentialType SSHPUBLICKEY = new BCCredentialType();
    public static final BCCredentialType EBICSPRIVATEKEY = new BCCredentialType();
    public static final BCCredentialType EBICSPUBLICKEY = new BCCredentialType();
	/**
	 * Goes through fromString, so the alias "PrivateKeyCredential" also counts as a private key.
	 */
	public static boolean isPrivateKey(String str) { return (PRIVATEKEY == fromString(str)); }

	/**
	 * Likewise, "CertificateCredential" also counts as a certificate.
	 */
	public static boolean isCert(String str) { return (CERTIFICATE == fromString(str)); }

	/**
	 * Lists all eleven constants. The order differs from declaration order: the SSH pair precedes
	 * the PGP pair.
	 */
	public static String[] getListofEnums() {
		   String[] str = {
			   PRIVATEKEY.toString(), 
			   CERTIFICATE.toString(),
			   PASSWORD.toString(),
			   SHAREDSECRET.toString(),
			   PENDINGCERTREQUEST.toString(),
			   SSHPRIVATEKEY.toString(),
			   SSHPUBLICKEY.toString(),
			   PGPPRIVATEKEY.toString(),
			   PGPPUBLICKEY.toString(),
               EBICSPRIVATEKEY.toString(),
               EBICSPUBLICKEY.toString()
		   };
		   return str;
	}

	/**
	 * The two aliases are checked with String.equals on a literal, which is false for a null str,
	 * before falling back to cmp. For example, "CertificateCredential" returns CERTIFICATE without
	 * consulting cmp. Unmatched text yields null.
	 */
	public static BCCredentialType fromString(String str) 
	{
		if ("PrivateKeyCredential".equals(str))
			return PRIVATEKEY;
		if (cmp(PRIVATEKEY, str)) return PRIVATEKEY;
		if ("CertificateCredential".equals(str))
			return CERTIFICATE;
		if (cmp(CERTIFICATE, str)) return CERTIFICATE;
		if (cmp(PASSWORD, str)) return PASSWORD;
		if (cmp(SHAREDSECRET, str)) return SHAREDSECRET;
		if (cmp(PENDINGCERTREQUEST, str)) return PENDINGCERTREQUEST;
		if (cmp(SSHPRIVATEKEY, str)) return SSHPRIVATEKEY;
		if (cmp(SSHPUBLICKEY, str)) return SSHPUBLICKEY;
		if (cmp(PGPPRIVATEKEY, str)) return PGPPRIVATEKEY;
		if (cmp(PGPPUBLICKEY, str)) return PGPPUBLICKEY;
		if (cmp(EBICSPRIVATEKEY, str)) return EBICSPRIVATEKEY;
		if (cmp(EBICSPUBLICKEY, str)) return EBICSPUBLICKEY;
		return null;
	}
 
 	/**
 	 * Gives each of the eleven constants a distinct identifier under the shared STYPE.
 	 */
 	public static void iniz(IConfigSchema xsd)
 	{
		PRIVATEKEY.set(xsd, STYPE, "CID_KCRED");
		CERTIFICATE.set(xsd, STYPE, "CID_CCRED");
		PASSWORD.set(xsd, STYPE, "CID_PCRED");
		SHAREDSECRET.set(xsd, STYPE, "CID_SCRED");
		PENDINGCERTREQUEST.set(xsd, STYPE, "CID_RCRED");
		SSHPRIVATEKEY.set(xsd, STYPE, "CID_SPRVK");
		SSHPUBLICKEY.set(xsd, STYPE, "CID_SPUBK");
		PGPPRIVATEKEY.set(xsd, STYPE, "CID_PGPPRVK");
		PGPPUBLICKEY.set(xsd, STYPE, "CID_PGPPUBK");
		EBICSPRIVATEKEY.set(xsd, STYPE, "CID_EBICSPRVK");
		EBICSPUBLICKEY.set(xsd, STYPE, "CID_EBICSPUBK");

	}
	/**
	 * A compile-time constant, so iniz can read it despite the declaration order.
	 */
	private static final String STYPE = "CredentialCategoryType";
}
