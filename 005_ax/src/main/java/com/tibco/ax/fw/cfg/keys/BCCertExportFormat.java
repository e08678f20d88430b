/*
 * Defines a closed set of six certificate export formats, each a singleton constant of this class.
 * fromString maps text to a constant, and getFormat maps a constant to a numeric code. iniz
 * registers each constant against the configuration schema with its own identifier string.
 */
package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCCertExportFormat extends BCEnumeration {
      /**
       * The private constructor, together with the final class, limits instances to the six
       * constants below. That is why getFormat can compare with ==.
       */
      private BCCertExportFormat() { }
	   
	   public static final BCCertExportFormat DER_ENCODED_BINARY_X_509 = new
		BCCertExportFormat();
	   public static final BCCertExportFormat BASE64_ENCODED_X_509    = new
		BCCertExportFormat();
	   public static final BCCertExportFormat PKCS7 = new
		BCCertExportFormat();
	   public static final BCCertExportFormat PKCS7_WITH_ALL_CERTS_IN_PATH = new
		BCCertExportFormat();
	   public static final BCCertExportFormat PKCS12 = new
		BCCertExportFormat();
	   public static final BCCertExportFormat PKCS12_WITH_ALL_CERTS_IN_PATH = new
		BCCertExportFormat();
	   /**
	    * Builds a new array on each call. Its order matches the getFormat codes, so index + 1
	    * gives the code: PKCS7 sits at index 2 and returns 3.
	    */
	   public static String[] getListOfEnums() {
		   String[] str = {
			   DER_ENCODED_BINARY_X_509.toString(),
			   BASE64_ENCODED_X_509.toString(),
			   PKCS7.toString(),
			   PKCS7_WITH_ALL_CERTS_IN_PATH.toString(),
			   PKCS12.toString(),
			   PKCS12_WITH_ALL_CERTS_IN_PATH.toString()
		   };
		   return str;
	   }

	   /**
	    * Tests the constants in declaration order with the inherited cmp and returns the first
	    * match, or null when none matches.
	    */
	   public static BCCertExportFormat fromString(String str) {
		   if (cmp(DER_ENCODED_BINARY_X_509, str)) return DER_ENCODED_BINARY_X_509;
		   if (cmp(BASE64_ENCODED_X_509, str)) return BASE64_ENCODED_X_509;
		   if (cmp(PKCS7, str)) return PKCS7;
		   if (cmp(PKCS7_WITH_ALL_CERTS_IN_PATH, str))
			return PKCS7_WITH_ALL_CERTS_IN_PATH;
		   if (cmp(PKCS12, str)) return PKCS12;
		   if (cmp(PKCS12_WITH_ALL_CERTS_IN_PATH, str))
			return PKCS12_WITH_ALL_CERTS_IN_PATH;
		   return null;
	   }

	   // numeric code of the format, -1 if unknown
	   public int getFormat() {
		   // Codes run from 1 to 6 in declaration order; for example,
		   // PKCS12_WITH_ALL_CERTS_IN_PATH yields 6.
		   if (DER_ENCODED_BINARY_X_509 == this) return 1;
		   if (BASE64_ENCODED_X_509 == this) return 2;
		   if (PKCS7 == this) return 3;
		   if (PKCS7_WITH_ALL_CERTS_IN_PATH == this) return 4;
		   if (PKCS12 == this) return 5;
		   if (PKCS12_WITH_ALL_CERTS_IN_PATH == this) return 6;
		   return -1;
	   }

 	 /**
 	  * Passes the same schema and type name, STYPE, to every constant, each with a distinct
 	  * identifier.
 	  */
 	 public static void iniz(IConfigSchema xsd){
			DER_ENCODED_BINARY_X_509.set(xsd, STYPE, "CID_DER");
			BASE64_ENCODED_X_509.set(xsd, STYPE, "CID_BASE64");
			PKCS7.set(xsd, STYPE, "CID_PKCS7");
			PKCS7_WITH_ALL_CERTS_IN_PATH.set(xsd, STYPE, "CID_PKCS7ALL");
			PKCS12.set(xsd, STYPE, "CID_PKCS12");
			PKCS12_WITH_ALL_CERTS_IN_PATH.set(xsd, STYPE, "CID_PKCS12ALL");
		}
	    /**
	     * STYPE is a compile-time constant, so iniz can use it even though it is declared below.
	     */
	    private static final String STYPE = "CertExportFormatsType";
}
