package com.tibco.ax.fw.util;

import com.tibco.security.DN;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

import org.apache.commons.lang.StringUtils;

/**
 * The class contains utilities related to DN and obfuscation.
 * <BR>
 */
public class KSUtil {

	/**
	 * decodes DN blob into DN object
	 * @param b
	 * @return DN
	 */
	public static DN decodeDN(byte[] b){
		// Returns null for empty input and for any failure while reading; the failure is only
		// printed.
		DN dn = null;

		if (! MiscUtil. isEmptyArray(b)) {
			try {
				ObjectInputStream dnObjReadStrm =  new ObjectInputStream (CompressionUtil.getBytesAsStream(b)) {
					// Only classes accepted by isDNClass may be resolved. Any other class in the
					// stream stops the read with InvalidClassException.
					protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						if (!isDNClass(desc.getName()))
							throw new InvalidClassException(desc.getName(), "unexpected class in DN data");
						return super.resolveClass(desc);
					}
				};
				dn = (DN) dnObjReadStrm.readObject();
			} catch (Exception e){
				e.printStackTrace();
			}
		}
		return dn;
	}

	/**
	 * Only the DN's own package and java.lang.String, which a DN blob (a serialized DN) carries,
	 * are accepted. Array prefixes are stripped first: "[[Ljava.lang.String;" is checked as
	 * "java.lang.String". A primitive array such as "[I" leaves one character and is accepted.
	 */
	private static boolean isDNClass(String name) {
		String n = name;
		while (n.startsWith("["))
			n = n.substring(1);
		if (n.length() != name.length()) {
			if (n.length() == 1)
				return true;
			if (n.startsWith("L") && n.endsWith(";"))
				n = n.substring(1, n.length() - 1);
		}
		String dnName = DN.class.getName();
		String dnPackage = dnName.substring(0, dnName.lastIndexOf('.') + 1);
		return n.startsWith(dnPackage) || n.equals(String.class.getName());
	}
	
	/**
	 * null gives "".
	 */
	public static String obfuscate(String str) throws Exception {
        return str == null? "": RenameTextFile.rename(str.toCharArray());
	}

	/**
	 * null or empty input gives "".
	 */
	public static String unObfuscate(String obfuscatedString) throws Exception {
		char[] buf = StringUtils.isEmpty(obfuscatedString)? null: RenameTextFile.undo(obfuscatedString); 

		return buf == null? "": new String(buf);
	}
}
