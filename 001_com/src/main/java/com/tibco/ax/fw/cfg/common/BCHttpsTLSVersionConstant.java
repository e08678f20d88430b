/*
 * Defines the four TLS versions offered for HTTPS as fixed constants whose ids iniz reads from the
 * schema type "HttpsTLSVersions". The default, the list of modes and fromString all use those
 * loaded ids, while getTraValue maps each constant to a fixed name instead.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Enumeration of the HTTPS TLS versions: TLS 1.0, TLS 1.1, TLS 1.2 and TLS 1.3
 * 
 */
public class BCHttpsTLSVersionConstant extends BCEnumeration {

	public static final BCHttpsTLSVersionConstant TLS10 = new BCHttpsTLSVersionConstant();
	public static final BCHttpsTLSVersionConstant TLS11 = new BCHttpsTLSVersionConstant();
	public static final BCHttpsTLSVersionConstant TLS12 = new BCHttpsTLSVersionConstant();
	public static final BCHttpsTLSVersionConstant TLS13 = new BCHttpsTLSVersionConstant();

	private static final String STYPE = "HttpsTLSVersions";

	/**
	 * The default version is TLS10.
	 */
	public static String getDefaultAsString() {
		return TLS10.toString();
	}

	public static String[] getListOfModes() {
		return new String[] { TLS10.toString(), TLS11.toString(), TLS12.toString(),TLS13.toString() };
	}

	/**
	 * Case-insensitive match on the loaded ids. Unknown text gives null, and iniz must have run
	 * first.
	 */
	public static BCHttpsTLSVersionConstant fromString(String v) {
		if (cmp(TLS10, v)) {
			return TLS10;
		} else if (cmp(TLS11, v)) {
			return TLS11;
		} else if (cmp(TLS12, v)) {
			return TLS12;
		} else if (cmp(TLS13, v)) {
		    return TLS13;
		} else {
			return null;
		}
	}

	// Version name as written in .tra values, TLS10 if unknown
	public String getTraValue() {
	    // Compares by identity rather than by schema id, so the result does not depend on iniz
	    // having run.
	    if(this == TLS10) {
	        return "TLS10";
	    } else if(this == TLS11) {
            return "TLS11";
	    } else if(this == TLS12) {
            return "TLS12";
	    } else if(this == TLS13) {
            return "TLS13";
	    } else {
            return "TLS10";
	    }
	}

	/**
	 * All four ids come from the same simple type and differ only in their schema id.
	 */
	public static void iniz(IConfigSchema xsd) {
		TLS10.set(xsd, STYPE, "CID_TLS_V10");
		TLS11.set(xsd, STYPE, "CID_TLS_V11");
		TLS12.set(xsd, STYPE, "CID_TLS_V12");
		TLS13.set(xsd, STYPE, "CID_TLS_V13");
	}

	private BCHttpsTLSVersionConstant() {
		/**
		 * prevent others to instantiate enums
		 */
	}


}
