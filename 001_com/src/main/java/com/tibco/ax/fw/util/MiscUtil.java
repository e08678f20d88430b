/*
 * Static helpers for property-file merging, parsing strings with defaults, reflective class
 * loading, id generation, resource-bundle messages, secret handling, message digests, zlib
 * compression, path handling, exception messages and dotted IPv4 parsing. The property-file
 * helpers form one pipeline: readProperties parses a file into a table of name to String[]{value,
 * comment block}, mergePropertyFiles compares two such tables, and writeProperties renders a table
 * back through propertiesToString. The OS flag set once at class load picks the line endings used
 * when reading and writing property files. The class has a private constructor and is used only
 * through its static methods.
 */
package com.tibco.ax.fw.util;

import com.tibco.ax.fw.crypto.InitCiphers;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.xml5.legacy.NameValue;
import com.tibco.security.Crypto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.apache.commons.collections.list.UnmodifiableList;
import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;

/**
 * Miscellaneous utilities.
 *
 */
public class MiscUtil {

	public static final String SEP = "$";
	public static final String OIDSEP = "\b";
	public static final String PATHSEP = "/";
	private static List sNullList = new ArrayList();
	private static Map sNullMap = new HashMap();
	private static String[] sNullSArray = new String[0];

	/**
	 * Set once by the static block below. When os.name is absent the flag stays false, so the code
	 * then behaves as on Windows.
	 */
	private static boolean isUNIX = false;
	static {
		String os = System.getProperty("os.name");
		// Any OS name that does not contain "windows", ignoring case, counts as UNIX, for example
		// "Linux" or "Mac OS X".
		if (os != null) isUNIX = os.toLowerCase().indexOf("windows") < 0;
	}

	public static boolean isUNIX() { return isUNIX;	}
	public static boolean isWindows() { return ! isUNIX; }
	
	/**
	 * Strings and other objects are encoded with the platform default charset, so the count can
	 * differ from the character count. Under a UTF-8 default, "héllo" gives 6, not 5. Null, or any
	 * exception while encoding, gives 0.
	 */
	public static int getByteCount(Object obj) {
		try {
			return obj == null ?
					0 :
						obj instanceof byte[] ?
								((byte[])obj).length :
									obj instanceof String ?
											((String)obj).getBytes().length :
												obj.toString().getBytes().length;
		} catch (Exception ex) {
			return 0;
		}		
	}

	/**
	 * Both files must exist, because readProperties throws when a file cannot be opened. New names
	 * are appended to the old file. Values that differ replace the old ones only when
	 * replaceMatchedProperties is set. Example: old {a=1, b=2} and new {a=3, c=4} with replacement
	 * on: the old file is rewritten with a=3, then c=4 is appended, and b is kept.
	 */
	public static void mergePropertyFiles(String fnew, String fold, boolean replaceMatchedProperties, boolean verbose, boolean debug) throws Exception {
		if (verbose) {
			System.out.println("Merging new " + fnew);
			System.out.println("   into existing " + fold + " ...");
		}
		Hashtable hold = readProperties(fold);
		Hashtable hnew = readProperties(fnew);
		// readProperties returns null for files without properties
		if (hold == null)
			hold = new KeyFIFOHashtable();
		if (hnew == null)
			hnew = new KeyFIFOHashtable();
		// Collects only the names missing from the old file, so they can be appended without
		// rewriting the existing entries.
		Hashtable hdif = new KeyFIFOHashtable();
		boolean needWrite = false;
		boolean needOverwrite = false;
		StringBuffer v1 = null;
		StringBuffer v2 = null;
		StringBuffer v3 = null;
		String n;
		// This first pass only builds the report of names that exist only in the old file. It
		// never changes either table.
		if (verbose) {
			Enumeration k = hold.keys();
			if (k != null) {
				for (; k.hasMoreElements();) {
					if (hnew.get(n = (String) k.nextElement()) == null) {
						if (v1 == null) {
							v1 = new StringBuffer();
							v1.append("Properties that exist only in old file are kept as-is");
							v1.append("\r\n");
						}
						v1.append("    ");
						v1.append(n);
						v1.append("\r\n");
					}
				}
			}
		}
		Enumeration k = hnew.keys();
		if (k != null) {
			for (; k.hasMoreElements();) {
				if (hold.get(n = (String) k.nextElement()) == null) {
					hdif.put(n, hnew.get(n));
					needWrite = true;
					if (verbose) {
						if (v2 == null) {
							v2 = new StringBuffer();
							v2.append("Properties that exist only in new file are added to old file");
							v2.append("\r\n");
						}
						v2.append("    ");
						v2.append(n);
						v2.append("\r\n");
					}
				} else {
					// Each table value is String[]{value, comment block}, and only index 0, the
					// value, is compared.
					String vnew[] = (String[]) hnew.get(n);
					String vold[] = (String[]) hold.get(n);
					if (!vnew[0].equals(vold[0])) {
						if (replaceMatchedProperties) {
							hold.put(n, vnew);
							needWrite = true;
							needOverwrite = true;
						}
						if (verbose) {
							if (v3 == null) {
								v3 = new StringBuffer();
								v3.append("Properties that exist in both files but whose values differ");
								v3.append("\r\n");
								if (replaceMatchedProperties)
									v3.append("are replaced with the ones in new file");
								else
									v3.append("are kept as-is");
								v3.append("\r\n");
							}
							v3.append("    ");
							v3.append(n);
							v3.append("\r\n");
							if (debug) {
								v3.append("      ");
								v3.append("'" + vnew[0] + "'");
								v3.append(" != ");
								v3.append("'" + vold[0] + "'");
								v3.append("\r\n");
							}
						}
					}
				}
			}

		}
		// The full rewrite must run before the append. In the reverse order, the rewrite with
		// append=false would erase the entries just appended.
		if (needWrite) {
			if (needOverwrite)
				writeProperties(fold, hold, false);
			if (!hdif.isEmpty())
				writeProperties(fold, hdif, true);
		}
		if (verbose) {
			if (v1 != null)
				System.out.print(v1);
			if (v2 != null)
				System.out.print(v2);
			if (v3 != null)
				System.out.print(v3);
			if (needWrite) {
				System.out.println("Done merging new " + fnew);
				System.out.println("        into " + fold);
			} else {
				System.out.println("No change to " + fold);
			}
		}
	}

	public static void writeProperties(String fn, Hashtable h, boolean append)
			throws Exception {
		FileWriter writer = null;
		try {
			writer = new FileWriter(fn, append);
			// The whole table is rendered to one string first, so the file is written in a single
			// call.
			String s = propertiesToString(h);
			writer.write(s, 0, s.length());
			writer.flush();
		} finally {
			try {
				writer.flush();
			} catch (Exception e) {
			}
			try {
				writer.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Each entry is written as its stored comment block, then "name: value", then a blank line,
	 * using "\n\n" on UNIX and "\r\n\r\n" elsewhere. Example: {"x" -> ["1", "# c\n"]} becomes "#
	 * c\nx: 1\n\n". Every value must be a String[] with at least two elements.
	 */
	public static String propertiesToString(Hashtable h) {
		StringBuffer b = new StringBuffer();
		Enumeration k = h.keys();
		if (k != null) {
			for (; k.hasMoreElements();) {
				String n = (String) k.nextElement();
				String[] v = (String[]) h.get(n);
				b.append(v[1]);
				b.append(n);
				b.append(": ");
				b.append(v[0]);
				b.append(isUNIX() ? "\n\n" : "\r\n\r\n");
			}
		}
		return b.toString();
	}

	/**
	 * Returns null rather than an empty table when the file holds no properties, so callers must
	 * check for null. A run of '#' lines just before a property is kept as that property's
	 * comment. Any failure after the reader opens is rethrown as an Exception that names the line
	 * number, and the original cause is dropped.
	 */
	public static Hashtable readProperties(String fn) throws Exception {
		FileReader fileReader = null;
		LineNumberReader lineReader = null;
		try {
			fileReader = new FileReader(fn);
			lineReader = new LineNumberReader(fileReader);
			String line = lineReader.readLine();
			Hashtable result = new KeyFIFOHashtable();
			StringBuffer comment = new StringBuffer();
			for (; line != null; line = lineReader.readLine()) {
				String l = line.trim();
				if (l.length() < 1) {
					// A blank line discards any comment gathered so far, so a comment block
					// separated from the next property by a blank line is not kept.
					comment = new StringBuffer();
				} else if (l.charAt(0) == '#') {
					comment.append(line);
					comment.append(isUNIX() ? "\n" : "\r\n");
				} else {
					int cI = l.indexOf(':');
					int eI = l.indexOf('=');
					int i = cI < eI ? cI > -1 ? cI : eI : eI > -1 ? eI : cI;
					String n = i > -1 ? l.substring(0, i).trim() : l;
					String v = i > -1 ? l.substring(i + 1).trim() : "";
					result
							.put(
									n,
									new String[] {
											v,
											comment.length() < 1 ? ""
													: comment.toString() });
					comment = new StringBuffer();
				}
			}
			return result.isEmpty() ? null : result;
		} catch (Exception ex) {
			// A null lineReader means the FileReader could not be created, for example because the
			// file is missing, and that original exception is thrown unchanged.
			throw lineReader == null ? ex : new Exception("Unable to parse line "
					+ lineReader.getLineNumber());
		} finally {
			try {
				fileReader.close();
			} catch (Exception e) {
			}
			try {
				lineReader.close();
			} catch (Exception e) {
			}
		}
	}

	public static boolean isEmptyArray(Object[] o) {
		return o == null || o.length == 0;
	}

	public static boolean isEmptyArray(byte[] o) {
		return o == null || o.length == 0;
	}

	public static boolean isEmptyList(List l) {
		return l == null || l.size() == 0;
	}

	public static boolean isEmptyMap(Map m) {
		return m == null || m.size() == 0;
	}

	public static boolean isEmptyProps(Properties props) {
		return props == null || props.isEmpty();
	}

	/**
	 * Char arrays, byte arrays and strings are converted through the private toString below. Only
	 * null maps to "".
	 */
	public static String nullToBlank(Object o) {
		return o == null ? "" : toString(o);
	}

	public static String nullToNull(Object o) {
		return o == null ? "(null)" : toString(o);
	}

	/**
	 * Byte arrays go through StringUtil.bytesToString. Every other non-string type uses its own
	 * toString.
	 */
	private static String toString(Object o) {
		return o instanceof char[] ? new String((char[]) o)
				: o instanceof byte[] ? StringUtil.bytesToString((byte[]) o)
						: o instanceof String ? (String) o : o.toString();
	}

	public static String getAsString(String s, String def) {
		return s == null ? def : s;
	}

	/**
	 * The value is parsed as a double and then truncated, so "3.9" gives 3 and "1e3" gives 1000.
	 * Out-of-range doubles clamp to Integer.MAX_VALUE or MIN_VALUE by Java's cast rules. Null,
	 * empty or unparsable input gives def.
	 */
	public static int getAsInt(String s, int def) {
		int ret = 0;
		try {
			ret = StringUtils.isEmpty(s) ? def : (int) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Same double-then-truncate parsing as getAsInt, widened to long.
	 */
	public static long getAsLong(String s, long def) {
		long ret = 0;
		try {
			ret = StringUtils.isEmpty(s) ? def : (long) Double.parseDouble(s);
		} catch (NumberFormatException e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Only null or empty input yields def. Any other text that is not "true" in some case, such as
	 * "yes", yields false.
	 */
	public static boolean getAsBoolean(String s, boolean def) {
		boolean ret = false;
		try {
			ret = StringUtils.isEmpty(s) ? def : Boolean.valueOf(s)
					.booleanValue();
		} catch (Exception e) {
			ret = def;
		}
		return ret;
	}

	/**
	 * Needs a no-argument constructor on the class. Any reflection or constructor failure is
	 * wrapped in BCRuntimeException.
	 */
	public static Object createInstance(String clazz, ClassLoader ld) {
		try {
			Constructor ctr = loadClass(clazz, ld).getDeclaredConstructor(
					(Class[]) null);
			return ctr.newInstance((Object[]) null);
		} catch (Exception e) {
			throw new
				BCRuntimeException("Failed to create instance of type: " + clazz, e);
		}
	}
	/**
	 * Load class with the current class loader.
	 */
	public static Class loadClass(String clazz) {
		return loadClass(clazz, null);
	}
	
	/**
	 * When ld is null, the loader that loaded B2BException is used, found through a throwaway
	 * instance. A missing class surfaces as BCRuntimeException rather than ClassNotFoundException.
	 */
	public static Class loadClass(String clazz, ClassLoader ld) {
		try {
			B2BException dummy = new B2BException("");
			ClassLoader ldr = ld==null ?
					dummy.getClass().getClassLoader() : ld;
					return ldr.loadClass(clazz);
		} catch (Exception e) {
			throw new
				BCRuntimeException("Failed to create instance of type: " + clazz, e);
		}
	}

	public static String newOid() {
		return new UUIDHexGenerator().generate();
	}

	/**
	 * The prefix and id are joined with the backspace separator OIDSEP, which splitOid later looks
	 * for.
	 */
	public static String newOid(String prefix) {
		return new StringBuffer(256).append(prefix).append(OIDSEP)
				.append(newOid()).toString();
	}

	/**
	 * Returns the prefix before the first OIDSEP, for example "ORG" from "ORG\babc". Returns null
	 * when the oid is empty or has no separator.
	 */
	public static String splitOid(String oid) {
		int pos = StringUtils.isEmpty(oid) ? -1 : oid.indexOf(OIDSEP);
		return pos >= 0 ? oid.substring(0, pos) : null;
	}

	public static String getResourceStr(ResourceBundle rc, String key) {
		return getResourceStr(rc, key, new Object[0]);
	}

	public static String getResourceStr(ResourceBundle rc, String key,
			Object param) {
		return getResourceStr(rc, key, new Object[] { param });
	}

	/**
	 * A missing key, a null bundle or an empty value gives "". Otherwise params[i] replaces only
	 * the first "%{i+1}". For example, "Hi %{1} and %{2}" with {"A", "B"} gives "Hi A and B". Each
	 * param must be non-null.
	 */
	public static String getResourceStr(ResourceBundle rc, String key,
			Object[] params) {
		StringBuffer buf = new StringBuffer(32);
		String val = "";
		int cnt = 0;
		try {
			val = rc == null ? "" : rc.getString(key);
		} catch (Exception e) {
			val = "";
		}
		if (!StringUtils.isEmpty(val)) {
			for (int i = 0; i < params.length; i++) {
				buf.setLength(0);
				buf.append("%{").append(cnt + 1).append("}");
				val = StringUtils.replace(val, buf.toString(), params[cnt]
						.toString(), 1);
				cnt++;
			}
		}
		return val;
	}

	/**
	 * Matches only the text "true" in any case. Null and every other value give false.
	 */
	public static boolean isTrue(Object o) {
		return "true".equalsIgnoreCase(o == null ? "" : o.toString());
	}

	/**
	 * Any failure from InitCiphers is wrapped in BCSecurityException.
	 */
	public static String decodeSecret(String secret) {
		try {
			return InitCiphers.unObfuscate(secret);
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}

	/**
	 * Null or empty input returns null without calling Crypto. The result bytes are decoded with
	 * the platform default charset.
	 */
	public static String undoSecret(String secret, byte[] key) {
		try {
			if (secret == null || "".equals(secret))
				return null;
			return new String(Crypto.undo(secret, 2, key));
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}

	/**
	 * Passes the secret as a char array to Crypto.rename with the same mode and key that
	 * undoSecret uses. A null secret fails and is wrapped in BCSecurityException.
	 */
	public static String doSecret(String secret, byte[] key) {
		try {
			return Crypto.rename(secret.toCharArray(), 2,
					key);
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}

	public static String encodeClearText(String text) {
		try {
			return InitCiphers.obfuscate(text);
		} catch (Exception e) {
			throw new BCSecurityException(e);
		}
	}

	// get the SHA-1 fingerprint used in certificate
	public static String getSHAFingerPrint(byte[] data) {
		return getFingerPrint(data, "SHA-1");
	}

	public static String getMD5FingerPrint(byte[] data) {
		return getFingerPrint(data, "MD5");
	}

	public static String getSHA256FingerPrint(byte[] data) {
		return getFingerPrint(data, "SHA-256");
	}

	public static String getSHA384FingerPrint(byte[] data) {
		return getFingerPrint(data, "SHA-384");
	}

	public static String getSHA512FingerPrint(byte[] data) {
		return getFingerPrint(data, "SHA-512");
	}

	/**
	 * Each digest byte is written as two uppercase hex digits, and bytes are separated by ':'. For
	 * example, bytes 0x0A and 0xFF give "0A:FF". An algorithm the runtime does not support gives
	 * null.
	 */
	private static String getFingerPrint(byte[] data, String algo) {
		MessageDigest md5 = null;
		byte[] hash = null;
		StringBuffer ret = new StringBuffer();
		try {
			md5 = MessageDigest.getInstance(algo);
		} catch (NoSuchAlgorithmException na) {
			return null;
		}
		if (md5 == null)
			return null;

		hash = md5.digest(data);
		for (int i = 0; i < hash.length; i++) {
			String n = Integer.toString(hash[i] & 0xFF, 16).toUpperCase();
			ret.append(n.length() == 1 ? "0" + n : n).append(
					i != hash.length - 1 ? ":" : "");
		}
		return ret.toString();
	}

	/**
	 * The same shared zero-length array is returned on every call.
	 */
	public static String[] nullStringArray() {
		return sNullSArray;
	}

	/**
	 * Every call clears the one shared list and returns a new unmodifiable view of it, so all
	 * returned views see the same list.
	 */
	public static List nullEmptyList() {
		sNullList.clear();
		return UnmodifiableList.decorate(sNullList);
	}

	/**
	 * Like nullEmptyList, every call clears the one shared map and returns an unmodifiable view of
	 * it.
	 */
	public static Map nullEmptyMap() {
		sNullMap.clear();
		return UnmodifiableMap.decorate(sNullMap);
	}

	/**
	 * Null or empty gives -1. Non-numeric text throws NumberFormatException.
	 */
	public static int getPortAsInt(String s) {
		return StringUtils.isEmpty(s) ? -1 : Integer.parseInt(s);
	}

	/**
	 * Throws BCRuntimeException when s is null or empty, otherwise returns s so the call can be
	 * used inline.
	 */
	public static String assertNotEmpty(String m, String p, String s) {
		if (s == null || s.length() == 0) {
			throw new BCRuntimeException("");
		}

		return s;

	}

	public static void assertNotNull(String m, String p, Object o) {
		if (o == null) {
			throw new BCRuntimeException("");
		}

		return;

	}

	/**
	 * Null or empty input gives null, not an empty Properties. An IOException is wrapped in
	 * BCRuntimeException.
	 */
	public static Properties bytesToProperties(byte[] bin) {
		Properties props = null;
		if (!isEmptyArray(bin)) {
			try {
				props = new Properties();
				props.load(new ByteArrayInputStream(bin));
			} catch (IOException e) {
				throw new BCRuntimeException(e);
			}
		}
		return props;
	}

	/**
	 * Null input gives null. Otherwise the bytes are in Properties.store format, with no comment
	 * line passed in.
	 */
	public static byte[] propertiesToBytes(Properties p) {
		byte[] bin = null;
		if (p != null) {
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
				p.store(baos, null);
				bin = baos.toByteArray();
			} catch (IOException e) {
				throw new BCRuntimeException(e);
			}
		}
		return bin;
	}

	public static void safeClose(InputStream is) {
		try {
			if (is != null)
				is.close();
		} catch (Exception e) {
		}
	}

	public static void safeClose(OutputStream os) {
		try {
			if (os != null)
				os.close();
		} catch (Exception e) {
		}
	}

	/**
	 * The stream is always closed here, even when loading fails.
	 */
	public static Properties resource2Properties(String rc, ClassLoader ldr) {
		InputStream inp = resource2Stream(rc, ldr);
		try {
			return resource2Properties(inp);
		} finally {
			safeClose(inp);
		}
	}

	/**
	 * IOExceptions are ignored, so the caller may get an empty or partly loaded Properties.
	 */
	public static Properties resource2Properties(InputStream rc) {
		Properties p = new Properties();
		try {
			p.load(rc);
		} catch (IOException e) {
		}
		return p;
	}

	/**
	 * A blank resource name gives null. A name the loader cannot find also gives null, from
	 * getResourceAsStream. A null ldr means this class's own loader.
	 */
	public static InputStream resource2Stream(String rc, ClassLoader ldr) {
		try {
			ClassLoader cl = ldr == null ? new MiscUtil().getClass()
					.getClassLoader() : ldr;
			return StringUtils.isBlank(rc) ? null : cl
					.getResourceAsStream(rc);
		} catch (BCRuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new BCRuntimeException(e);
		}
	}

	/**
	 * The resource bytes are decoded with the platform default charset. The result is "" when
	 * CompressionUtil returns null bytes.
	 */
	public static String resource2String(String rc, ClassLoader ldr) {
		InputStream inp = resource2Stream(rc, ldr);
		String ret = "";
		try {
			byte[] b = CompressionUtil.getBytesFromStream(inp);
			if (b != null)
				ret = new String(b);
		} catch (IOException e) {
			throw new BCRuntimeException(e);
		} finally {
			try {
				inp.close();
			} catch (Exception e) {
			}
		}
		return ret;
	}

	/**
	 * Null gives an empty array. StringUtils.split drops empty parts, so "1..2" gives [1, 2]. Any
	 * non-numeric part becomes 0, so "1.2.x" gives [1, 2, 0].
	 */
	public static int[] splitVersion(String v) {
		String[] s = v == null ? null : StringUtils.split(v, ".");
		if (s != null) {
			int[] ret = new int[s.length];
			for (int i = 0; i < s.length; i++) {
				try {
					ret[i] = Integer.parseInt(s[i]);
				} catch (NumberFormatException e) {
					ret[i] = 0;
				}
			}
			return ret;
		}
		return new int[] {};
	}

	/**
	 * Produces raw zlib-format output at the highest compression level. Null or empty input is
	 * returned as it is.
	 */
	public static byte[] zip(byte[] b) {
		if (b == null || b.length == 0)
			return b;
		Deflater compressor = new Deflater();
		compressor.setLevel(Deflater.BEST_COMPRESSION);
		// Give the compressor the data to compress
		compressor.setInput(b);
		compressor.finish();
		// Create an expandable byte array to hold the compressed data.
		// You cannot use an array that's the same size as the orginal because
		// there is no guarantee that the compressed data will be smaller than
		// the uncompressed data.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
		// Compress the data
		byte[] buf = new byte[1024];
		// deflate is called repeatedly into a 1 KB buffer until finished, because one call may not
		// drain all the output.
		while (!compressor.finished()) {
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		// Releases the compressor's native memory. Without this call it would be held until
		// finalization.
		compressor.end();
		// Get the compressed data
		return bos.toByteArray();
	}

	/**
	 * Any input that is not complete zlib data is returned unchanged rather than throwing. This
	 * covers a format error, truncated input (no output while more input is needed) and a stream
	 * that requires a preset dictionary.
	 */
	public static byte[] unzip(byte[] b) {
		if (b == null || b.length == 0)
			return b;
		// Decompress the bytes
		Inflater decompressor = new Inflater();
		ByteArrayOutputStream bos = new ByteArrayOutputStream(b.length);
		decompressor.setInput(b);

		// Decompress the data
		byte[] buf = new byte[1024];
		while (!decompressor.finished()) {
			try {
				int count = decompressor.inflate(buf);
				// Without this check, truncated input would make finished() stay false and the
				// loop would never end.
				if (count == 0 && (decompressor.needsInput() || decompressor.needsDictionary())) {
					decompressor.end();
					return b;
				}
				bos.write(buf, 0, count);
			} catch (DataFormatException e) {
				decompressor.end();
				return b;
			}
		}

		decompressor.end();
		return bos.toByteArray();
	}


	/**
	 * Returns the string unchanged (normalization is not enforced).
	 *
	 * @param val
	 *            the String that needs to be tested
	 */
	public static String getNormalizedString(String val) {
		return getNormalizedString(val, false);
	}

	/**
	 * Returns the normalized String: characters outside a safe set are
	 * replaced by "_0x" + hex code + "_".
	 *
	 * @param val
	 *            the String that needs to be tested
	 * @param enforce
	 *            Indicates whether to perform the check
	 */
	public static String getNormalizedString(String val, boolean enforce) {
		// With enforce false the input is returned unchanged, including null.
		if (!enforce)
			return val;
		StringBuffer outputStr = new StringBuffer();
		// With enforce true, null or empty input gives "".
		if ((val == null) || (val.length() == 0))
			return outputStr.toString();
		for (int i = 0; i < val.length(); i++) {
			char ch = val.charAt(i);
			if (((ch >= 'A') && (ch <= 'Z')) || ((ch >= 'a') && (ch <= 'z'))
					|| ((ch >= '0') && (ch <= '9')) || (ch == '_')
					|| (ch == '-') || (ch == '+') || (ch == '.') || (ch == ' ')
					|| (ch == '(') || (ch == ')') || (ch == '%') || (ch == '$')
					|| (ch == '#') || (ch == '&') || (ch == '@') || (ch == '!')) {
				outputStr.append(ch);
			} else {
				// Characters outside the allowed set are replaced with their lowercase hex code.
				// For example, '/' (0x2f) becomes "_0x2f_", so "a/b" gives "a_0x2f_b".
				outputStr.append("_0x" + Integer.toString(ch, 16) + "_");
			}
		}
		return outputStr.toString();
	}

	public static String wildcard2Regex(String wc) {
		if (wc == null)
			return null;
		// '.' is escaped first, so the ".*" that later replaces '*' is not escaped again. For
		// example, "a.b*" becomes "a\.b.*". '?' is escaped as a literal question mark, not turned
		// into a wildcard.
		wc = wc.replaceAll("\\.", "\\\\.");
		wc = wc.replaceAll("\\-", "\\\\-");
		wc = wc.replaceAll("\\(", "\\\\(");
		wc = wc.replaceAll("\\)", "\\\\)");
		wc = wc.replaceAll("\\{", "\\\\{");
		wc = wc.replaceAll("\\}", "\\\\}");
		wc = wc.replaceAll("\\[", "\\\\[");
		wc = wc.replaceAll("\\]", "\\\\]");
		wc = wc.replaceAll("\\$", "\\\\$");
		wc = wc.replaceAll("\\^", "\\\\^");
		wc = wc.replaceAll("\\?", "\\\\?");
		wc = wc.replaceAll("\\*", "\\.*");
		return wc;
	}

	/**
	 * Get a Map that retains insertion order.
	 *
	 * @return A Map that retains insertion order
	 */
	public static Map newListMap() {
		// Decorating a HashMap with ListOrderedMap keeps keys in insertion order.
		return ListOrderedMap.decorate(new HashMap());
	}

	public static StringBuffer addln(StringBuffer bf) {
		return StringUtil.addln(bf);
	}

	public static StringBuffer ln(StringBuffer bf, Object o) {
		return StringUtil.ln(bf, o);
	}

	public static String bytesToString(byte[] b) {
		return StringUtil.bytesToString(b, null);
	}
	
	public static byte[] stringToBytes(String s) {
		return StringUtil.stringToBytes(s, null);
	}
		
	/**
	 * Orders values by their uppercased toString, with null treated as "". In a TreeMap, keys that
	 * differ only in case therefore become one entry.
	 */
	private static class NoCase implements Comparator, Serializable {
		public int compare(Object o1, Object o2) {
			String s1 = o1 == null ? "" : o1.toString();
			String s2 = o2 == null ? "" : o2.toString();
			return s1.toUpperCase().compareTo(s2.toUpperCase());
		}

		public boolean equals(Object o) {
			return compare(this, o) == 0;
		}
	};

	public static Map newNocaseMap() {
		return new TreeMap(new NoCase());
	}

	/** Create an empty OIDNameMap that uses a case-insensitive comparator */	
	public static OIDNameMap newOIDNameMap() {
		return new OIDNameMap(new NoCase());
	}

	/**
	 * An empty zone id uses the system clock directly. Otherwise the time comes from a BCCalendar
	 * for that zone. Java maps an unknown zone id to GMT.
	 */
	public static long currentTimeMillis(String tz) {
		if (StringUtils.isEmpty(tz))
			return System.currentTimeMillis();
		return new 
			BCCalendar(TimeZone.getTimeZone(tz)).getTimeInMillis();
	}
	
	// Trims the path and converts backslashes to forward slashes,
	// prefixing "//" when the path starts with a UNC "\\".
	
	public static String normalizeDir(String dir) {
		// Null and empty input is returned unchanged.
		if (StringUtils.isNotEmpty(dir)) {
			boolean unc = false;
			dir = dir.trim();
			if (dir.startsWith("\\\\")) unc = true;
			dir = StringUtil.strstr(dir, "\\", "/");
			if (unc) dir = "//" + dir; 
		}
		return dir;
	}
	
	// Creates a uniquely named directory below the path taken from
	// java.io.tmpdir up to its last "/"; separators are translated to "/".

	public static String normalizeGetTmpDir() {
		// Example: a tmpdir of "C:\Temp\" becomes "C:/Temp/", is cut at the last '/' to "C:/Temp",
		// and gives "C:/Temp/<uuid>". The directory is created before the path is returned.
		String s = System.getProperties().getProperty("java.io.tmpdir");
		s = StringUtil.strstr(s, "\\", "/");
		String h = StringUtils.substringBeforeLast(s, "/");
		s = StringUtils.isEmpty(h) ? s : h;
		s += "/" + UUIDHexGenerator.newUUID();
		File dummy = new File(s);
		dummy.mkdirs();
		return s;
	}

	/**
	 * Every element must be a NameValue. Elements are sorted by NameValue's natural order, and a
	 * new Vector of their values is returned while the input is left unchanged.
	 */
	public static Vector sortAndExtractNamedValue(Vector v) {
		NameValue[] nv = (NameValue[]) v.toArray(new NameValue[0]);
		Arrays.sort(nv);
		v = new Vector();
		for (int i = 0; i < nv.length; i++)
			v.add(nv[i].getValue());
		return v;
	}

	/**
	 * returns printable error representation of the exception.
	 * 
	 * @param t
	 *            Throwable
	 * @return the string representation of teh Throwable.
	 */
	public static String getSomeString(Throwable t) {
		// Falls back to the class name when StringUtil.noLength reports the message as empty, so
		// the result is never blank.
		String message = t.getMessage();
		if (StringUtil.noLength(message)) {
			message = t.getClass().getName();
		}
		return message;

	}

	/**
	 * Joins the messages of the whole cause chain, for example "outer; Caused by: inner; Caused
	 * by: root".
	 */
	public static String extractFullCause(Throwable t) {
		StringBuffer sb = new StringBuffer();
		String message = MiscUtil.getSomeString(t);
		sb.append(message);
		appendCausedBy(t.getCause(), sb);
		return sb.toString();
	}

	/**
	 * Recurses once for each cause level until getCause returns null.
	 */
	private static void appendCausedBy(Throwable t, StringBuffer sb) {
		if (t == null) {
			return;
		}
		String message = getSomeString(t);
		sb.append("; Caused by: ");
		sb.append(message);
		appendCausedBy(t.getCause(), sb);
	}

	/**
	 * returns host part of the string.
	 * 
	 * @param string
	 *            host:port string
	 * @return host part of the string null if not present.
	 */
	public static String parseHost(String string) {
		// TODO: needs to do this properly with IP address
		if (string == null) {
			return null;
		}
		// "h:80" gives "h", "h" gives "h", and ":80" gives null because there is no host before
		// the colon.
		int colon = string.indexOf(":");
		if (colon < 0) {
			return string;
		}
		if (colon == 0) {
			return null;
		}
		return string.substring(0, colon);
	}

	/**
	 * returns port part of the string.
	 * 
	 * @param string
	 *            host:port string
	 * @return port part of the string null if not present.
	 */
	public static String parsePort(String string) {
		// TODO: needs to do this properly with IP address
		if (string == null) {
			return null;
		}
		// "h:80" gives "80", "h:" gives "", and text without a colon gives null.
		int colon = string.indexOf(":");
		if (colon < 0) {
			return null;
		}
		return string.substring(colon + 1);
	}

	/**
	 * Ths returns byte array representing bytes in each part of the string
	 * separated by "." [.]
	 * 
	 * @param src
	 *            String
	 * @return byte representation of the string, null unless the source is
	 *         a valid dotted address of four parts.
	 * 
	 * 
	 */
	public static byte[] textToNumericFormat(String src) {
		if (src.length() == 0) {
			return null;
		}
		byte[] dst = new byte[INADDRSZ];
		int cur = 0;
		int i = 0;
		int octets = 0;
		boolean saw_digit = false;
		char[] srcb = src.toCharArray();
		while (i < srcb.length) {
			char ch = srcb[i++];
			if (Character.isDigit(ch)) {
				// The current byte is built one digit at a time and checked against 255 after each
				// digit, so "300" fails as soon as its third digit is read.
				int sum = ((dst[cur] & 0xff) * 10)
						+ (Character.digit(ch, 10) & 0xff);
				if (sum > 255) {
					return null;
				}
				dst[cur] = (byte) (sum & 0xff);
				if (!saw_digit) {
					// The part count goes up on the first digit of each part, and a fifth part is
					// rejected.
					if (++octets > INADDRSZ) {
						return null;
					}
					saw_digit = true;
				}
			} else if (ch == '.' && saw_digit) {
				if (octets == INADDRSZ) {
					return null;
				}
				cur++;
				dst[cur] = 0;
				saw_digit = false;
			} else {
				return null;
			}
		} // while
		if (octets < INADDRSZ) {
			return null;
		}
		return dst;
	}

	/**
	 * Get root cause of the given Throwable
	 * 
	 * @param root
	 *            starting Throwable.
	 * @return the root most Throwable
	 */
	public static Throwable rootCause(Throwable root) {
		// Follows getCause to the deepest exception. Returns the input itself when it has no
		// cause, and null when it is null.
		for (Throwable t = (root == null ? null : root.getCause()); t != null; t = t
				.getCause()) {
			root = t;
		}
		return root;
	}

	/**
	 * get root cause's message if possible
	 * 
	 * @param root
	 *            starting Throwable.
	 * @return root cause's message
	 */
	public static String rootCauseMessageInfo(Throwable root) {
		Throwable e = rootCause(root);
		// Gives "Internal error" only for a null input. Otherwise it gives the root cause's class
		// name and message, and the message may be "null".
		return e == null ? "Internal error" : e.getClass().getName() + ": "
				+ e.getMessage();
	}

	/**
	 * get root cause's message if possible
	 * 
	 * @param root
	 *            starting Throwable.
	 * @return root cause's message
	 */
	public static String rootCauseMessage(Throwable root) {
		Throwable e = rootCause(root);
		return e == null ? "Internal error" : e.getMessage();
	}

	/**
	 * Splits the subject on ',' and uses the first part that contains property + "=" as a
	 * substring. For example, "CN=Foo,O=Bar" with "O" gives "Bar". The search stops at that first
	 * part, and the result is null unless the part splits into exactly two pieces on '='.
	 */
	public static String inferPropertyFromSubject(String subject, String property) {
		String retVal = null;
		if (subject != null) {
			String[] namevalues = StringUtils.split(subject, ",");
			for (int i = 0; i < namevalues.length; i++) {
				if (StringUtils.contains(namevalues[i], property + "=")) {
					String[] opIDVal = StringUtils.split(namevalues[i], "=");
					if (opIDVal.length == 2) {
						retVal = opIDVal[1];
					}
					break;
				}
			}
		}
		return retVal;
	}

	private MiscUtil() {
	}

	/**
	 * The number of bytes in a dotted IPv4 address parsed by textToNumericFormat.
	 */
	final static int INADDRSZ = 4;
}
