/*
 * Defines a closed set of encryption algorithm instances, since the constructor is private, and
 * converts between them, their string forms and integer constants. fromString and toSMIMEConstant
 * both test the candidates in declaration order through the inherited cmp helper. iniz binds each
 * instance, through the inherited set, to the schema type "EncryptionAlgoType" and to an
 * identifier such as "CID_A128".
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCEncryptionAlgo extends BCSecurityAlgo {
	public static final BCEncryptionAlgo DES3 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_128 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_192 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_256 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_128_GCM = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_192_GCM = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo AES_256_GCM = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo CAST5 = new BCEncryptionAlgo();
	public static final BCEncryptionAlgo BLOWFISH = new BCEncryptionAlgo();

	private static final String STYPE = "EncryptionAlgoType";

	private BCEncryptionAlgo()
	{
	}

	/**
	 * A fresh array is built on each call from each instance's toString, in declaration order.
	 */
	public static String[] getListOfAlgorithms()
	{
		return new String[] {
			DES3.toString(),
			AES_128.toString(),
			AES_192.toString(),
			AES_256.toString(),
			AES_128_GCM.toString(),
			AES_192_GCM.toString(),
			AES_256_GCM.toString(),
			CAST5.toString(),
			BLOWFISH.toString()
		};
	}

	/**
	 * A null algo throws NullPointerException at toString. Several algorithms share one number:
	 * each GCM variant has the value of the plain AES of its key size, and CAST5 and BLOWFISH have
	 * AES_256's. So the result cannot be mapped back to an algorithm, and a string matching no
	 * instance gives 2.
	 */
	public static int toSMIMEConstant(BCEncryptionAlgo algo)
	{
		String algosrt = algo.toString();
		if (cmp(algo.DES3, algosrt))
			return 21;
		if (cmp(algo.AES_128, algosrt))
			return 30;
		if (cmp(algo.AES_192, algosrt))
			return 32;
		if (cmp(algo.AES_256, algosrt))
			return 34;
		if (cmp(algo.AES_128_GCM, algosrt))
			return 30;
		if (cmp(algo.AES_192_GCM, algosrt))
			return 32;
		if (cmp(algo.AES_256_GCM, algosrt))
			return 34;
		if (cmp(algo.CAST5, algosrt))
			return 34;
		if (cmp(algo.BLOWFISH, algosrt))
			return 34;
		return 2;
	}

	/**
	 * Returns null rather than throwing when no instance matches, so callers must check the
	 * result.
	 */
	public static BCEncryptionAlgo fromString(String algo)
	{
		if (cmp(DES3, algo))
			return DES3;
		if (cmp(AES_128, algo))
			return AES_128;
		if (cmp(AES_192, algo))
			return AES_192;
		if (cmp(AES_256, algo))
			return AES_256;
		if (cmp(AES_128_GCM, algo))
			return AES_128_GCM;
		if (cmp(AES_192_GCM, algo))
			return AES_192_GCM;
		if (cmp(AES_256_GCM, algo))
			return AES_256_GCM;
		if (cmp(CAST5, algo))
			return CAST5;
		if (cmp(BLOWFISH, algo))
			return BLOWFISH;
		return null;
	}

	/**
	 * Every instance is bound under the same schema type STYPE and differs only in its identifier.
	 */
	public static void iniz(IConfigSchema xsd)
	{
		DES3.set(xsd, STYPE, "CID_DES3");
		AES_128.set(xsd, STYPE, "CID_A128");
		AES_192.set(xsd, STYPE, "CID_A192");
		AES_256.set(xsd, STYPE, "CID_A256");
		AES_128_GCM.set(xsd, STYPE, "CID_A128_GCM");
		AES_192_GCM.set(xsd, STYPE, "CID_A192_GCM");
		AES_256_GCM.set(xsd, STYPE, "CID_A256_GCM");
		CAST5.set(xsd, STYPE, "CID_CAST5");
		BLOWFISH.set(xsd, STYPE, "CID_BLOWFISH");
	}
}
