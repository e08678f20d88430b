package com.tibco.ax.fw.util;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Adler32;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

/**
 * This helper class is used for checksum calculation for files and input streams
 *
 */
public class ChecksumUtil {
	public static final int BUFFER_SIZE = 4096;
	
	/**
	 * Only these two codes are accepted; any other value makes getValue throw.
	 */
	public static final short CKSUM_CRC32 = 1;
	public static final short CKSUM_ADLER32 = 2;
	
	/**
	 * Returns the checksum value of the file with the given algorithm
	 * @param filename
	 * @param algorithm CKSUM_CRC32 or CKSUM_ADLER32
	 * @return checksum value
	 * @throws Exception
	 * @throws  IOException, FileNotFoundException
	 */
	public static long getValue(String filename, int algorithm) throws IOException, FileNotFoundException, Exception {
		FileInputStream fis = new FileInputStream(filename);
		// The stream opened here is closed even when the checksum fails.
		try {
			return getValue(fis, algorithm);
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Returns the checksum value of the message with the given algorithm
	 * @param message
	 * @param algorithm CKSUM_CRC32 or CKSUM_ADLER32
	 * @return checksum value
	 * @throws IOException
	 * @throws Exception
	 */
	public static long getValue(byte[] message, int algorithm) throws IOException, Exception {
		ByteArrayInputStream bais = new ByteArrayInputStream(message);
		return getValue(bais, algorithm);
	}

	/**
	 * Returns the checksum value of the stream with the given algorithm
	 * @param is The input stream passed in is not closed
	 * @param algorithm CKSUM_CRC32 or CKSUM_ADLER32
	 * @return checksum value
	 * @throws IOException
	 * @throws Exception
	 */
	public static long getValue(InputStream is, int algorithm) throws IOException, Exception {
		int readLength;
		byte[] tempBuffer = new byte[BUFFER_SIZE];
		
		// Compute input file checksum
		Checksum checksum = null;
		if (algorithm == CKSUM_CRC32)
			checksum = new CRC32();
		else if (algorithm == CKSUM_ADLER32)
			checksum = new Adler32();
		else  {
			throw new Exception("Unsupported Checksum algorithm");
		}
		
		readLength = 0;
		// Empty input gives the starting value: 0 for CRC32 and 1 for Adler32.
		while ((readLength = is.read(tempBuffer)) > -1) {
			checksum.update(tempBuffer, 0, readLength);
		}
		// The result is an unsigned 32-bit checksum held in a long.
		return checksum.getValue();
	}
}
