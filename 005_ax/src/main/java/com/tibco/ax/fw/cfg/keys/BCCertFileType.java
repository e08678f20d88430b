/*
 * Defines a closed set of five certificate file types as singleton constants. fromString resolves
 * text to a constant through the inherited cmp, and getListOfEnums lists the constants' string
 * forms. iniz binds each constant to the schema under one shared type name.
 */
package com.tibco.ax.fw.cfg.keys;

import com.tibco.ax.fw.cfg.common.BCEnumeration;
import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * BCCertFileType - a type-safe enumeration of possible certificate-related files
 */

public final class BCCertFileType extends BCEnumeration {
      private BCCertFileType() { }
	   
	   public static final BCCertFileType NETSCAPE   = new BCCertFileType();
	   public static final BCCertFileType MICROSOFT = new BCCertFileType();
	   public static final BCCertFileType ENTRUST = new BCCertFileType();
	   public static final BCCertFileType PKCS7      = new BCCertFileType();
	   public static final BCCertFileType PKCS12     = new BCCertFileType();
	   
	   /**
	    * Returns a new array each call, in declaration order from NETSCAPE to PKCS12.
	    */
	   public static String[] getListOfEnums() {
		   String[] str = {
			   NETSCAPE.toString(),
			   MICROSOFT.toString(),
			   ENTRUST.toString(),
			   PKCS7.toString(),
			   PKCS12.toString()
		   };
		   return str;
	   }

	   /**
	    * Returns the first constant that cmp matches, or null if none does.
	    */
	   public static BCCertFileType fromString(String str) {
		   if (cmp(NETSCAPE, str)) return NETSCAPE;
	 	   if (cmp(MICROSOFT, str)) return MICROSOFT;
		   if (cmp(ENTRUST, str)) return ENTRUST;
		   if (cmp(PKCS7, str)) return PKCS7;
		   if (cmp(PKCS12, str)) return PKCS12;
	   	   return null;
	   }
 
 	/**
 	 * The registration order differs from declaration order; each constant still gets its own
 	 * identifier under the same STYPE.
 	 */
 	public static void iniz(IConfigSchema xsd){
			MICROSOFT.set(xsd, STYPE, "CID_MSOFT");
			NETSCAPE.set(xsd, STYPE, "CID_NETS");
			ENTRUST.set(xsd, STYPE, "CID_ENTRUST");
			PKCS7.set(xsd, STYPE, "CID_PKCS7");
			PKCS12.set(xsd, STYPE, "CID_PKCS12");
		}
	    private static final String STYPE = "CredentialFileType";
}
