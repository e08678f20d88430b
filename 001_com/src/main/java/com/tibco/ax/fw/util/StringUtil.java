package com.tibco.ax.fw.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

/**
 * Static helpers for null-tolerant string handling, byte and string conversion, and parsing with
 * fallback defaults.
 */
public class StringUtil {
	public static final String	UTF8					= "UTF-8";
	public final static String	VALSEP					= "|";
	public final static String	DOT						= ".";
	public final static String	COMMA					= ",";
	public final static String	SEMI_C					= ";";
	public final static String	COLON					= ":";
	public final static String	NL						= "\n";
	public final static String	CR						= "\r";
	public final static String	NOL						= "";

	/**
	 * Returns null both for null and for input that is empty after trimming, so callers see no
	 * difference between blank and absent.
	 */
	public static String trim(String s) {
		if(s == null) return s;
		s = s.trim();
		return s.length() < 1 ? null : s;
	}
	/**
	 * Two nulls count as equal; a null and a non-null never do.
	 */
	public static boolean equalsIgnoreCase(String s1, String s2) {
		return (s1 == null && s2 == null || s1 != null && s2 != null && s1.equalsIgnoreCase(s2));
	}
	public static boolean equals(String s1, String s2) {
		return (s1 == null && s2 == null || s1 != null && s2 != null && s1.equals(s2));
	}
	/**
	 * Null input gives an empty array. Runs of delimiters produce no empty tokens, so "a,,b" with
	 * "," gives two tokens.
	 */
	public static String[] tokenize(String str, String delimiters) {
		if(str == null) { return new String[0]; }
		StringTokenizer stk = new StringTokenizer(str, delimiters);
		int imax = stk.countTokens();
		String[] result = new String[imax];
		for(int i = 0; i < imax; i++) {
			result[i] = stk.nextToken();
		}
		return result;
	}
	public static String[] tokenize(String str) {
		return tokenize(str, " ");
	}
	public static String removeChar(String s, char c) {
		if(s == null) return null;
		if(s.length() < 1) return s;
		char[] a0 = s.toCharArray();
		int imax = a0.length;
		char[] a1 = new char[imax];
		// c1 counts the kept characters and is the write index into a1.
		int c0, c1 = 0;
		for(int i = 0; i < imax; i++) {
			c0 = a0[i];
			if(c0 != c) a1[c1++] = (char) c0;
		}
		return c1 == 0 ? "" : new String(a1, 0, c1);
	}
	/**
	 * Replaces every occurrence of delim. Null src is returned unchanged. If the library call
	 * throws, the loop below does the same replacement left to right.
	 */
	public static String strstr(String src, String delim, String replaceStr) {
		try {
			return src == null ? src : StringUtils.replace(src, delim, replaceStr);
		} catch(Throwable e) {
			int len = delim.length();
			int tail = 0;
			StringBuffer b = new StringBuffer(1000);
			while((tail = src.indexOf(delim)) >= 0) {
				b.append(src.substring(0, tail));
				b.append(replaceStr);
				src = src.substring(tail + len);
			}
			b.append(src);
			return b.toString();
		}
	}
	/**
	 * Escapes all xml entities within the given string, also including CR/LF to be
	 * transformed.
	 */
	public static String xmlEntityEscape(String inStr) {
		StringBuffer outBuf = new StringBuffer(256);
		for(int i = 0, imax = (inStr == null) ? 0 : inStr.length(); i < imax; i++) {
			char c = inStr.charAt(i);
			switch(c) {
			case '&':
				outBuf.append("&amp;");
				break;
			case '<':
				outBuf.append("&lt;");
				break;
			case '>':
				outBuf.append("&gt;");
				break;
			case '\'':
				outBuf.append("&apos;");
				break;
			case '\"':
				outBuf.append("&quot;");
				break;
			case '\r':
				outBuf.append("&#13;");
				break;
			case '\n':
				outBuf.append("&#10;");
				break;
			default:
				outBuf.append(c);
			}
		}
		return outBuf.toString();
	}
	public static StringBuffer addln(StringBuffer bf) {
		return bf.append(NL);
	}
	public static StringBuffer ln(StringBuffer bf, Object o) {
		return bf.append(o).append(NL);
	}
	public static StringBuffer sb(int sz) {
		return new StringBuffer(sz);
	}
	/**
	 * Split the source into pieces of length "chunk".
	 */
	public static String[] split(String src, int chunk) {
		List ret = new ArrayList();
		if(!StringUtils.isEmpty(src)) {
			for(; src.length() > chunk; src = src.substring(chunk))
				ret.add(src.substring(0, chunk));
			if(src.length() > 0) ret.add(src);
		}
		return (String[]) ret.toArray(new String[0]);
	}
	/**
	 * Convert an array of bytes into a string.
	 */
	public static String bytesToString(byte[] b) {
		return bytesToString(b, null);
	}
	/**
	 * A null or empty encoding means UTF-8. An unsupported encoding is rethrown wrapped in
	 * BCRuntimeException.
	 */
	public static String bytesToString(byte[] b, String encoding) {
		try {
			if(StringUtils.isEmpty(encoding)) {
				encoding = UTF8; // forced
			}
			return MiscUtil.isEmptyArray(b) ? "" : new String(b, encoding);
		} catch(Exception e) {
			throw new BCRuntimeException(e);
		}
	}
	/**
	 * Accepts String, InputStream or byte[]. Any other type, or any read or decode failure, gives
	 * null.
	 */
	public static String objectToString(Object obj) {
		String result = null;
		if(obj == null) { return result; }
		try {
			if(obj instanceof String) {
				result = (String) obj;
			} else if(obj instanceof InputStream) {
				InputStream is = (InputStream) obj;
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int n = 0;
				byte[] barray = new byte[4096];
				// Reads the stream to its end but does not close it; the caller keeps ownership.
				while((n = is.read(barray)) > 0)
					baos.write(barray, 0, n);
				byte[] ba = baos.toByteArray();
				result = bytesToString(ba);
			} else if(obj instanceof byte[]) {
				byte[] ba = (byte[]) obj;
				result = bytesToString(ba);
			}
		} catch(Exception ex) {
			result = null;
		}
		return result;
	}
	public static byte[] stringToBytes(String s) {
		return stringToBytes(s, null);
	}
	public static byte[] stringToBytes(String s, String encoding) {
		try {
			if(StringUtils.isEmpty(encoding)) {
				encoding = UTF8; // default
			}
			// A null or empty string gives null, not an empty array.
			return StringUtils.isEmpty(s) ? null : s.getBytes(encoding);
		} catch(UnsupportedEncodingException e) {
			throw new BCRuntimeException(e);
		}
	}
	/**
	 * Return true if there is a length
	 */
	public static boolean hasLength(String s) {
		return !noLength(s);
	}
	/**
	 * Return true if no length
	 */
	public static boolean noLength(String s) {
		return (s == null || s.length() == 0);
	}
	/**
	 * Checks if the String contains any character in the given set of characters.
	 */
	public static boolean containsChar(String s, CharSequence chars) {
		for(int i = 0; i < chars.length(); i++) {
			char c = chars.charAt(i);
			if(s.indexOf(c) != -1) { return true; }
		}
		return false;
	}
	/**
	 * Converts a String to an integer
	 * 
	 * @param value
	 *          string value
	 * @param def
	 *          default return value if error
	 * @return the integer described by the string.
	 */
	public static int stringToInt(Object value, int def) {
		if(value == null) return def;
		int ret = def;
		try {
			ret = Integer.valueOf(value.toString());
		} catch(Exception e) {}
		return ret;
	}
	/**
	 * Converts a String to a long
	 * 
	 * @param value
	 *          string value
	 * @param def
	 *          default return value if error
	 * @return the long described by the string.
	 */
	public static long stringToLong(Object value, long def) {
		if(value == null) return def;
		long ret = def;
		try {
			ret = Long.valueOf(value.toString());
		} catch(Exception e) {}
		return ret;
	}
	/**
	 * Converts a String to a true or false
	 * 
	 * @param value
	 *          string value
	 * @param def
	 *          default return value if error
	 * @return true if value and not false
	 */
	public static boolean stringToBool(Object value, boolean def) {
		if(value == null) return def;
		boolean ret = def;
		try {
			ret = Boolean.valueOf(value.toString());
		} catch(Exception e) {}
		return ret;
	}
	/**
	 * Converts a String to a URI
	 * 
	 * @param value
	 *          string value
	 * @param def
	 *          default return value if error
	 * @return the URI or the default
	 */
	public static URI stringToURI(Object value, URI def) {
		if(value == null) return def;
		URI ret = def;
		try {
			ret = new URI(value.toString());
		} catch(Exception e) {}
		return ret;
	}
}
