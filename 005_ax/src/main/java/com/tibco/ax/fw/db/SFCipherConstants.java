/*
 * Collects, as interface constants, the cipher transformation and key-algorithm names used with
 * javax.crypto, together with an 8-byte initialization vector and an 8-byte array.
 */
package com.tibco.ax.fw.db;

import javax.crypto.spec.IvParameterSpec;

public interface SFCipherConstants {
	/**
	 * CFB8 feeds back 8 bits at a time and works as a stream mode, so input of any length can be
	 * processed without padding.
	 */
	public static final String OCAL = "DES/CFB8/NoPadding";
	public static final String OKAL = "DES";
	public static final String ECAL = "PbeWithSHAAnd3_KeyTripleDES_CBC";
	public static final String EKAL = "PKCS#12";
	/**
	 * IvParameterSpec copies the array it is given, so this vector cannot be changed through the
	 * literal array.
	 */
	public static IvParameterSpec mSalt = new IvParameterSpec(new byte[] // placeholder
	{
		(byte) 0x00,
		(byte) 0x00,
		(byte) 0x00,
		(byte) 0x00,
		(byte) 0x00,
		(byte) 0x00,
		(byte) 0x00,
		(byte) 0x00 }

	);
    public static byte[] mGenPasswd = new byte[] // placeholder
    {
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00,
        (byte) 0x00 }
    ;

}
