package com.tibco.ax.fw.cfg.common;

public class SSHUtils {

	/**
	 * Lowercase hex bytes joined by ":" without zero padding, e.g. {0x0a, 0x88} gives "a:88". Null
	 * gives "".
	 */
	public static String toString(byte[] b) {
		if (b == null)
			return "";
		StringBuffer sb = new StringBuffer();
		for (int idx = 0; idx < b.length; idx++) {
			// mask to avoid sign extension, e.g. display 88 instead of ffffff88
			sb.append(Integer.toHexString((int) (b[idx] & 0xff))
					+ ((idx == b.length - 1) ? "" : ":"));
		}
		return sb.toString();
	}
}
