/*
 * Defines a closed set of four trusted CA certificate types as singleton constants. fromString
 * resolves text through the inherited cmp, and iniz binds each constant to the schema with its own
 * identifier.
 */
package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * BCTCACertType - a type-safe enumeration of trusted CA certificate types
 */
public final class BCTCACertType extends BCEnumeration {
	private BCTCACertType() { }
   public static final BCTCACertType TRUSTED_CERT = new BCTCACertType();
   public static final BCTCACertType INTERMEDIATE_CERT = new BCTCACertType();
   public static final BCTCACertType AUTHORITY_CERT = new BCTCACertType();
   public static final BCTCACertType AUTHORITY_SSL_CERT = new BCTCACertType();

   /**
    * Checks the constants in declaration order and returns null when none matches.
    */
   public static BCTCACertType fromString(String str) {
	   if (cmp(TRUSTED_CERT, str)) return TRUSTED_CERT;
   	   if (cmp(INTERMEDIATE_CERT, str)) return INTERMEDIATE_CERT;
   	   if (cmp(AUTHORITY_CERT, str)) return AUTHORITY_CERT;
   	   if (cmp(AUTHORITY_SSL_CERT, str)) return AUTHORITY_SSL_CERT;
   	   return null;
   }

  /**
   * All four constants share the STYPE type name and differ only in identifier.
   */
  public static void iniz(IConfigSchema xsd){
		TRUSTED_CERT.set(xsd, STYPE, "CID_TC");
		INTERMEDIATE_CERT.set(xsd, STYPE, "CID_IC");
		AUTHORITY_CERT.set(xsd, STYPE, "CID_AC");
		AUTHORITY_SSL_CERT.set(xsd, STYPE, "CID_ASSLC");
	}

	private static final String STYPE = "TrustedCACertTypesType";
}
