/*
 * Defines a closed set of three trusted certificate categories as singleton constants. It offers a
 * string listing, a lookup through the inherited cmp, and iniz registration against the schema.
 */
package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * BCTrustedCert - a type-safe enumeration of trusted certificate types
 */
public final class BCTrustedCert extends BCEnumeration {
      private BCTrustedCert() { }
	   
	   public static final BCTrustedCert CERT = new BCTrustedCert();
	   public static final BCTrustedCert TRUSTEDCERT    = new BCTrustedCert();
	   public static final BCTrustedCert PREINSTCACERT    = new BCTrustedCert();
	   /**
	    * Returns a new array in declaration order: CERT, TRUSTEDCERT, PREINSTCACERT.
	    */
	   public static String[] getListOfCertificateTypes() {
		   String[] str = {CERT.toString(), TRUSTEDCERT.toString(), PREINSTCACERT.toString()};
	   	return str;
	   }

	/**
	 * Returns null when no constant matches str.
	 */
	public static BCTrustedCert fromString(String str) {
		   if (cmp(CERT, str)) return CERT;
		   if (cmp(TRUSTEDCERT, str)) return TRUSTEDCERT;
		   if (cmp(PREINSTCACERT, str)) return PREINSTCACERT;
		   return null;
	}

 	public static void iniz(IConfigSchema xsd){
			CERT.set(xsd,  STYPE, "CID_CERTS");
			TRUSTEDCERT.set(xsd, STYPE, "CID_TCACERTS");
			PREINSTCACERT.set(xsd, STYPE, "CID_PICACERTS");
		}
		private static final String STYPE = "TrustedCertTypesType";
}
