/*
 * Defines a closed set of four validation certificate categories as singleton constants. Text is
 * resolved through the inherited cmp, and each constant is registered with the schema under one
 * type name via iniz.
 */
package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCValidationCert extends BCEnumeration {
      private BCValidationCert() { }
	   
	   public static final BCValidationCert AUTHORITYCERTS       = new BCValidationCert();
	   public static final BCValidationCert AUTHORITYSSLCERTS      = new BCValidationCert();
	   public static final BCValidationCert INTERMEDIATECERTS = new BCValidationCert();
	   public static final BCValidationCert TRUSTEDCACERTS     = new BCValidationCert();
	   /**
	    * Returns a new four-element array in declaration order, starting with AUTHORITYCERTS.
	    */
	   public static String[] getListOfCertificateTypes() {
		   String[] str = {AUTHORITYCERTS.toString(), AUTHORITYSSLCERTS.toString(), 
			 INTERMEDIATECERTS.toString(), TRUSTEDCACERTS.toString()};
	   	return str;
	   }

	   /**
	    * Tests the constants in declaration order, takes the first match, and returns null
	    * otherwise.
	    */
	   public static BCValidationCert fromString(String str) {
		   if (cmp(AUTHORITYCERTS, str)) return AUTHORITYCERTS;
		   if (cmp(AUTHORITYSSLCERTS, str)) return AUTHORITYSSLCERTS;
		   if (cmp(INTERMEDIATECERTS, str)) return INTERMEDIATECERTS;
		   if (cmp(TRUSTEDCACERTS, str)) return TRUSTEDCACERTS;
		   return null;
	   }

 	/**
 	 * Each constant gets a distinct identifier under the shared STYPE.
 	 */
 	public static void iniz(IConfigSchema xsd){
			AUTHORITYCERTS.set(xsd, STYPE, "CID_VACS");
			AUTHORITYSSLCERTS.set(xsd, STYPE, "CID_VASSLCS");
			INTERMEDIATECERTS.set(xsd, STYPE, "CID_VICS");
			TRUSTEDCACERTS.set(xsd, STYPE, "CID_VTCACS");
		}
		private static final String STYPE = "ValidationCertTypesType";
}
