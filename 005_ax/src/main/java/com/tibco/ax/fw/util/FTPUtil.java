package com.tibco.ax.fw.util;

/**
 * Miscellaneous utilities for FTP.
 */
public class FTPUtil {
	
	public static final String FTP_PREFIX = "ftp://";
	
	
	/**
	 * Indexes into the array returned by parseFTPStorageURL.
	 */
	public static final int PARSED_SERVERPORT = 0;
	
	public static final int PARSED_USER = 1;
	
	public static final int PARSED_PWD = 2;
	
	public static final int PARSED_PATH = 3;
	
	
	/** 
	 * Prepares FTP storage URL.
	 * 
	 * @param serverNport Server name and port
	 * @param user User name
	 * @param pwd User password
	 * @param path Location relative to FTP server root
	 * 
	 * @return FTP storage URL
	 */
	public static String getFTPStorageURL(String serverNport, String user, String pwd, String path) {
		// The password is kept only when a user is present. Example: ("host:21", "u", "p", "dir")
		// gives "u:p@host:21/dir".
		String val = (user == null || user.length() < 1) ? "" :
			(user + ((pwd == null || pwd.length() < 1) ? "" : (":" + pwd)) + "@");
		val += serverNport;
		val += ((path == null || path.length() <= 0) ? "" : (((path.charAt(0) == '/') ? "" : "/") + path));
		return val;
	}

	/** 
	 * Builds alias display string.
	 * 
	 * @param snp Server name and port
	 * @param path Location relative to FTP server root
	 * 
	 * @return Alias display string
	 */
	public static String getFTPDisplayString(String snp, String path) {
		// The path wins over the server name. Example: server "h.x:21" with no path gives
		// "ftp-h_x-21".
		return "ftp-" +
			((path == null || path.length() <= 0) ? ((snp == null) ? "no_name" :
				snp.replace('.', '_').replace(':', '-')) : path.replace('\\', '/'));
	}
	
	/**
	 * Parses FTP storage URL.
	 * 
	 * @param storageURL See getFTPStorageURL (serverNport, user, pwd, path)
	 * 
	 * @return Array with server name and port, user name, user password, and path
	 */
	public static String[] parseFTPStorageURL(final String storageURL) {
		int pwdI = storageURL.indexOf('@');
		if (pwdI > -1) {
			// The password may hold '@'; the separator is the last '@' before the path.
			int slashI = storageURL.indexOf('/', pwdI + 1);
			pwdI = storageURL.lastIndexOf('@', (slashI > -1) ? slashI : storageURL.length());
		}
		String user = null;
		String pwd = null;
		
		if (pwdI > -1) {
			int userI = storageURL.indexOf(':');
			
			// A ':' counts as the user/password separator only before the '@'. Any later ':'
			// belongs to the server port.
			if (userI > -1 && userI < pwdI) {
				user = storageURL.substring(0, userI);
				pwd = storageURL.substring(userI + 1, pwdI);
			} else {
				user = storageURL.substring(0, pwdI);
			}
		}
		
		String snp;
		String path = null;
		int urlI = storageURL.indexOf('/', pwdI + 1);
		
		if (urlI > -1) {
			snp = storageURL.substring(pwdI + 1, urlI);
			path = storageURL.substring(urlI);
		} else {
			snp = storageURL.substring(pwdI + 1);
		}
		
		// Example: "u:p@host:21/a/b" gives {"host:21", "u", "p", "/a/b"}. The path keeps its
		// leading slash.
		return new String[] {snp, user, pwd, path};
	}
	
	private static String rename(String url, boolean obfuscate) {
		// The prefix is removed before parsing and put back on the result.
		boolean hasPrefix = url.startsWith(FTP_PREFIX);
		String[] parsedResult = parseFTPStorageURL(
			(hasPrefix ? url.substring(FTP_PREFIX.length()) : url)
		);
		String user = parsedResult[PARSED_USER];
		
		if ((user != null) && (user.length() > 0)) {
			try {
				// If the conversion fails, the user is left as it was. The same applies to the
				// password below.
				user = obfuscate ? RenameTextFile.rename(user.toCharArray()) : new String(RenameTextFile.undo(user));
			} catch (Exception ex) {}
		}
		
		String pwd = parsedResult[PARSED_PWD];
		
		if ((pwd != null) && (pwd.length() > 0)) {
			try {
				pwd = obfuscate ? RenameTextFile.rename(pwd.toCharArray()) : new String(RenameTextFile.undo(pwd));
			} catch (Exception ex) {}
		}
		
		String val = (hasPrefix ? FTP_PREFIX : "") +
			getFTPStorageURL(parsedResult[PARSED_SERVERPORT], user, pwd, parsedResult[PARSED_PATH]);
		return val;
	}

	public static String rename(String url) {
		return rename(url, true);
	}

	public static String undo(String url) {
		return rename(url, false);
	}
}
