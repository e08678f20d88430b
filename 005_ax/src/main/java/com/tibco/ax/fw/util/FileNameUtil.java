package com.tibco.ax.fw.util;

import org.apache.commons.io.FilenameUtils;

/**
 * Static helpers. The first four delegate unchanged to commons-io FilenameUtils; appendMsgID
 * inserts an id before the extension.
 */
public class FileNameUtil {

    /**
     * Gets the name minus the path from a full filename. <p/>
     * <pre>
     * a.txt           --> a.txt
     * a/b/c.txt       --> c.txt
     * a.b/c           --> c
     * a/b/c/          --> ""
     * </pre>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to query, null returns null
     * @return the name of the file without the path, or an empty string if none exists
     */
    public static String getName(String filename) {
        return FilenameUtils.getName(filename);
    }

    /**
     * Gets the path from a full filename, which excludes the prefix, and
     * includes the final directory separator. <p/>
     * <pre>
     * a.txt               --> ""
     * a/b/c.txt           --> "a/b/"
     * a/b/c               --> "a/b/"
     * a/b/c/              --> "a/b/c/"
     * </pre>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to query, null returns null
     * @return the path of the file, an empty string if none exists
     */
    public static String getPath(String filename) {
        return FilenameUtils.getPath(filename);
    }

    /**
     * Gets the full path from a full filename, which is the prefix + path, and
     * includes the final directory separator. <p/>
     * <pre>
     * a.txt               --> ""
     * a/b/c.txt           --> a/b/
     * C:\a\               --> C:\a\
     * C:\a\b.txt          --> C:\a\
     * </pre>
     * The output will be the same irrespective of the machine that the code is running on.
     *
     * @param filename the filename to query, null returns null
     * @return the path of the file, an empty string if none exists
     */
    public static String getFullPath(String filename) {
        return FilenameUtils.getFullPath(filename);
    }

    /**
     * Checks a filename to see if it matches the specified wildcard matcher.
     * <p/>
     * The wildcard matcher uses the characters '?' and '*' to represent a
     * single or multiple (zero or more) wildcard characters.
     * <p/>
     * The check is case-sensitive according to the platform.
     *
     * @param filename        the filename to match on
     * @param wildcardMatcher the wildcard string to match against
     * @return true if the filename matches the wilcard string
     */
    public static boolean wildcardMatchOnSystem(String filename, String wildcardMatcher) {
        return FilenameUtils.wildcardMatchOnSystem(filename, wildcardMatcher);
    }

    /**
     * Appends the given msgid into the filename before the file extension
     * 
     * @param filename
     * @param msgid the id to append, null uses the current time in millis
     * @return the new filename, or null if filename is null
     */
    public static String appendMsgID(String filename, String msgid) {
        if (filename == null)
            return null;
        if (msgid == null) 
            msgid = Long.toString(System.currentTimeMillis());

        // look for the extension separator
        int indexFileExtension = filename.lastIndexOf(".");
        // The test is > 0, not >= 0, so a name whose only dot is its first character counts as
        // having no extension: ".cfg" with "42" gives ".cfg-42".
        if (indexFileExtension > 0)
        {
            String prefixFile = filename.substring (0, indexFileExtension);
            // The suffix excludes the dot, which is added back below. Only the last dot counts:
            // "a.b.txt" with "42" gives "a.b-42.txt".
            String suffixFile = filename.substring (indexFileExtension+1 , filename.length());
            filename = prefixFile + "-" + msgid + "." + suffixFile;
        }
        else
            filename = filename + "-" + msgid;

        return filename;
    }



}
