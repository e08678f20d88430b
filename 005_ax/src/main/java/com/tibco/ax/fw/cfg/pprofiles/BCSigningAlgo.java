/*
 * Seven message-digest algorithms for signing that share BCSecurityAlgo with the encryption set.
 * iniz binds each constant to the schema type STYPE, getListOfEnums returns their string forms in
 * declaration order, and fromString maps a string back to a constant.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

final public class BCSigningAlgo extends BCSecurityAlgo {

	public static final BCSigningAlgo MD5 = new BCSigningAlgo();
	public static final BCSigningAlgo SHA1 = new BCSigningAlgo();
	public static final BCSigningAlgo SHA256 = new BCSigningAlgo();
	public static final BCSigningAlgo SHA384 = new BCSigningAlgo();
	public static final BCSigningAlgo SHA512 = new BCSigningAlgo();
	public static final BCSigningAlgo RIPEMD160 = new BCSigningAlgo();
	public static final BCSigningAlgo MD2 = new BCSigningAlgo();
	
	private static final String STYPE = "DSigAlgoType";

	public static String[] getListOfEnums() {
		String[] ss = { MD5.toString(),
				SHA1.toString(),
				SHA256.toString(),
				SHA384.toString(),
				SHA512.toString(),
				RIPEMD160.toString(),
				MD2.toString(),
		};
		return ss;
	}

	/**
	 * The first cmp match wins; a string matching no constant gives null.
	 */
	public static BCSigningAlgo fromString(String s) {
		if(cmp(MD5, s)) return MD5;
		if(cmp(SHA1, s)) return SHA1;
		if(cmp(SHA256, s)) return SHA256;
		if(cmp(SHA384, s)) return SHA384;
		if(cmp(SHA512, s)) return SHA512;
		if(cmp(RIPEMD160, s)) return RIPEMD160;
		if(cmp(MD2, s)) return MD2;
		return null;
	}

	/**
	 * All seven constants are bound here, each with its own identifier.
	 */
	public static void iniz(IConfigSchema xsd) {
		MD5.set(xsd, STYPE, "CID_MD5");
		SHA1.set(xsd, STYPE, "CID_SHA1");
		SHA256.set(xsd, STYPE, "CID_SHA256");
		SHA384.set(xsd, STYPE, "CID_SHA384");
		SHA512.set(xsd, STYPE, "CID_SHA512");
		RIPEMD160.set(xsd, STYPE, "CID_RIPEMD160");
		MD2.set(xsd, STYPE, "CID_MD2");
	}

	private BCSigningAlgo() {
	}
}
