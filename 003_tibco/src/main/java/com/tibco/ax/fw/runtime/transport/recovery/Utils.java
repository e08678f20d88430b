package com.tibco.ax.fw.runtime.transport.recovery;

/**
 * Helpers for the recovery store.
 */
public class Utils {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	private Utils() {
	}

	/**
	 * Returns a file name for a recovery id: the id's bytes in hex, so that any id gives a name
	 * that is valid, and distinct, on every file system.
	 *
	 * @param id The recovery id
	 * @param ext The extension, or null for none
	 */
	public static String getEncodedFilename(String id, String ext) {
		return getEncodedFilename(id, null, ext);
	}

	/**
	 * Returns a file name for a recovery id of an agent.
	 *
	 * @param id The recovery id
	 * @param agent The agent name, or null
	 * @param ext The extension, or null for none
	 */
	public static String getEncodedFilename(String id, String agent, String ext) {
		StringBuilder sb = new StringBuilder(encode(id));
		if (agent != null)
			sb.append('_').append(encode(agent));
		if (ext != null)
			sb.append('.').append(ext);
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return toHex(s.getBytes("UTF-8"));
		} catch (Exception e) {
			throw new RecoveryException("Cannot encode file name for '" + s + "'", e);
		}
	}

	static String toHex(byte[] b) {
		char[] c = new char[b.length * 2];
		for (int i = 0; i < b.length; i++) {
			c[2 * i] = HEX[(b[i] >> 4) & 0x0f];
			c[2 * i + 1] = HEX[b[i] & 0x0f];
		}
		return new String(c);
	}
}
