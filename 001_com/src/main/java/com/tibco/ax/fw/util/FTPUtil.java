package com.tibco.ax.fw.util;

/**
 * Utilities for FTP URL formats.
 *
 * @threadsafety Unconditionally thread safe.
 */
public class FTPUtil
{
    public static final String FTP_PREFIX    = "ftp://";
    public static final int PARSED_SERVERPORT   = 0;
    public static final int PARSED_USER         = 1;
    public static final int PARSED_PWD          = 2;
    public static final int PARSED_PATH         = 3;

    public static String getFTPStorageURL(String serverNport, String user, String pwd, String path)
    {
     // The user@ part is written only for a non-empty user, so a password without a user is
     // dropped, and a slash is added before the path unless it already starts with one; for
     // example ("h:21", "bob", null, "dir") gives "bob@h:21/dir".
     String val  = ((user == null || user.length() < 1) ? "" : user
                    + ((pwd == null || pwd.length() < 1) ? "" : (":" + pwd)) + "@")
                    + serverNport
                    + ((path == null || path.length() <= 0) ? "" : ((path.charAt(0) == '/' ? "" : "/") + path));
        return val;
    }

    public static String getFTPDisplayString(String snp, String path)
    {
        // With no path the server name is used, for example "a.b:21" gives "ftp-a_b-21".
        return "ftp-" + ((path == null || path.length() <= 0) ?
                    (snp == null ? "no_name" : snp.replace('.', '_').replace(':', '-'))
                  : path.replace('\\', '/'));
    }

    public static String[] parseFTPStorageURL(String storageURL)
    {
        // Without '@' pwdI is -1, so pwdI + 1 is 0 and the server part is searched from the start
        // of the string.
        int pwdI = storageURL.indexOf('@');
        String user = null;
        String pwd = null;
        if(pwdI > -1) {
            int userI = storageURL.indexOf(':');
            if(userI > -1 && userI < pwdI) {
                user = storageURL.substring(0, userI);
                pwd  = storageURL.substring(userI + 1, pwdI);
            }
            else
                user = storageURL.substring(0, pwdI);
        }
        // The first '/' after '@' starts the path, which keeps that slash; for example
        // "u:p@h:21/x" gives {"h:21", "u", "p", "/x"}.
        int urlI = storageURL.indexOf('/', pwdI + 1);
        String snp  = null;
        String path = null;
        if(urlI > -1) {
            snp = storageURL.substring(pwdI + 1, urlI);
            path = storageURL.substring(urlI);
        }
        else
            snp = storageURL.substring(pwdI + 1);
        return new String[]{ snp, user, pwd, path };
    }

    private static String rename(String url, boolean obfuscate)
    {
        boolean hasPrefix  = url.startsWith(FTP_PREFIX);
        String[] parsedResult = parseFTPStorageURL(hasPrefix ? url.substring(FTP_PREFIX.length()) : url) ;
        String user = parsedResult[PARSED_USER];
        if (user != null && user.length() > 0)
            try {
                user = obfuscate ? RenameTextFile.rename(user.toCharArray())
                                : new String(RenameTextFile.undo(user));
            } catch (Exception e) {}
        String pwd = parsedResult[PARSED_PWD];
        if (pwd != null && pwd.length() > 0)
            try {
                pwd = obfuscate ? RenameTextFile.rename(pwd.toCharArray())
                                : new String(RenameTextFile.undo(pwd));
            } catch (Exception e) {}
        String val = (hasPrefix ? FTP_PREFIX : "")
                      + FTPUtil.getFTPStorageURL(parsedResult[PARSED_SERVERPORT], user, pwd, parsedResult[PARSED_PATH]);
        return val;
    }

    public static String rename(String url)
    {
        return rename(url, true);
    }

    public static String undo(String url)
    {
        return rename(url, false);
    }
}
