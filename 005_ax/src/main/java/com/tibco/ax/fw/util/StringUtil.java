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
 * StringUtil contains various string operations.
 */

public class StringUtil {

    public static final String UTF8 = "UTF-8";

    /** Default value separator. */
    public static final String VALSEP = "|";

    /** '.' character. */
    public static final String DOT = ".";

    /** ',' character. */
    public static final String COMMA = ",";

    /** ';' character. */
    public static final String SEMI_C = ";";

    /** ':' character. */
    public static final String COLON = ":";

    /** newline '\n' character. */
    public static final String NL = "\n";

    /** carriage return '\r' character. */
    public static final String CR = "\r";

    /** empty string. */
    public static final String NOL = "";

    /**
     * Trims the the specified string.
     * 
     * @param s -
     *            string to trim.
     * @return the trimmed string. Return null if the string is empty (length
     *         less than 1) after being trimmed.
     */
    public static String trim(String s) {
        if (s == null)
            return null;
        s = s.trim();
        // A whitespace-only string becomes null, the same as a null input.
        return s.length() < 1 ? null : s;
    }

    /**
     * Compares two strings for equality. Unlike String.equalsIgnoreCase, this
     * method does not NPE on null arguments.
     * 
     * @param s1 - the first String to compare.
     * @param s2 - the second String to compare.
     * @return <code>true</code> if the strings are equivalent, ignoring case;
     *         <code>false</code> otherwise.
     */
    public static boolean equalsIgnoreCase(String s1, String s2) {
        // Two nulls count as equal; one null never equals a non-null.
        return (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equalsIgnoreCase(s2));
    }

    /**
     * Compares two strings for equality. Unlike String.equals, this method
     * does not NPE on null arguments.
     * 
     * @param s1 - the first String to compare.
     * @param s2 - the second String to compare.
     * @return <code>true</code> if the strings are equal;
     *         <code>false</code> otherwise.
     */

    public static boolean equals(String s1, String s2) {
        return (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.equals(s2));
    }

    /**
     * Tokenizes a given string using the specified delimiters. The method uses
     * StringTokenizer to tokenize the given string. Comparing to
     * StringTokenizer way of doing things, the method always returns non-null
     * array.
     * 
     * @param str - the string to be tokenized.
     * @return the tokenized string array.
     */
    public static String[] tokenize(String str, String delimiters) {
        // Null gives an empty array. Runs of delimiters yield no empty tokens: "a,,b" with ","
        // gives ["a","b"].
        if (str == null)
            return new String[0];
        StringTokenizer stk = new StringTokenizer(str, delimiters);
        int imax = stk.countTokens();
        String[] result = new String[imax];
        int i = 0;
        while (i < imax) {
            result[i++] = stk.nextToken();
        }

        return result;
    }

    /**
     * Tokenizes a given string using " " as delimiter.
     * 
     * @param str - the string to be tokenized.
     * @return the tokenized string array.
     * @see #tokenize
     */
    public static String[] tokenize(String str) {
        return tokenize(str, " ");
    }

    /**
     * Removes all specified chars from the source string.
     * 
     * @param s - the source string from which need to remove char c.
     * @param c - the char to remove.
     * @return the string after the char is removed, or '0' length string if
     *         everything is removed.
     */
    public static String removeChar(String s, char c) {
        if (s == null)
            return null;
        if (s.length() < 1)
            return s;

        char[] srcChars = s.toCharArray();
        int imax = srcChars.length;
        char[] dstChars = new char[imax];
        int count = 0;
        char ch;
        int i = 0;
        while (i < imax) {
            ch = srcChars[i++];
            if (ch != c) {
                dstChars[count++] = ch;
            }
        }

        // When every char is removed, the shared NOL constant is returned.
        return count == 0 ? NOL : new String(dstChars, 0, count);
    }

    /**
     * Removes the delim substring from src and replaces the removed substring
     * with the string replaceStr.
     * 
     * @param src -
     *            the source string containing the substring (delim) to
     *            replace.
     * @param delim -
     *            the substring to replace.
     * @param replaceStr -
     *            the string to replace delim with.
     * @return the string after the substring (delim) being replaced by the
     *         string (replaceStr).
     */
    public static String strstr(String src, String delim, String replaceStr) {
        try {
            // A null src is returned as is. The loop below runs only when the library call throws.
            return src == null ? src : StringUtils.replace(src, delim, replaceStr);
        } catch (Throwable t) {

        }
        int len = delim.length();
        int tail = 0;
        StringBuffer b = new StringBuffer(1000);
        while (true) {
            tail = src.indexOf(delim);
            if (tail < 0) {
                b.append(src);
                break;
            }
            b.append(src.substring(0, tail));
            b.append(replaceStr);
            src = src.substring(tail + len);
        }
        return b.toString();
    }

    /**
     * Escapes XML entity.
     * 
     * @param inStr -
     *            input string.
     * @return the escaped string.
     */
    public static String xmlEntityEscape(String inStr) {
        // Null gives "". CR and LF become character references so they survive XML attribute-value
        // normalization.
        StringBuffer outBuf = new StringBuffer(256);

        int inLen = (inStr == null) ? 0 : inStr.length();
        char c;
        for (int i = 0; i < inLen; i++) {
            c = inStr.charAt(i);

            switch (c) {
            case '&':
                outBuf.append("&amp;");
                break;

            case '<':
                outBuf.append("&lt;");
                break;

            case '>':
                outBuf.append("&gt;");
                break;

            case '"':
                outBuf.append("&quot;");
                break;

            case '\'':
                outBuf.append("&apos;");
                break;

            case '\n':
                outBuf.append("&#10;");
                break;

            case '\r':
                outBuf.append("&#13;");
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
     * Cuts src into pieces of chunk chars, with the last one shorter: "abcdefg" with 3 gives
     * ["abc","def","g"]. Null or "" gives an empty array. chunk must be at least 1.
     */
    public static String[] split(String src, int chunk) {
        List ret = new ArrayList();
        if (!StringUtils.isEmpty(src)) {
            while (src.length() > chunk) {
                ret.add(src.substring(0, chunk));
                src = src.substring(chunk);
            }
            if (src.length() > 0)
                ret.add(src);
        }
        return (String[]) ret.toArray(new String[] {});
    }

    public static String bytesToString(byte[] b) {
        return bytesToString(b, null);
    }

    /**
     * A null or empty encoding means UTF-8. An unsupported encoding is rethrown as
     * BCRuntimeException.
     */
    public static String bytesToString(byte[] b, String encoding) {
        try {
            if (StringUtils.isEmpty(encoding))
                encoding = UTF8;
            return MiscUtil.isEmptyArray(b) ? "" : new String(b, encoding);
        } catch (Exception e) {
            throw new BCRuntimeException(e);
        }
    }

    /**
     * A String is returned as is. An InputStream is read to its end and decoded as UTF-8; it is
     * not closed. A byte[] is decoded as UTF-8. Other types, and any exception, give null.
     */
    public static String objectToString(Object obj) {
        String result = null;

        if (obj == null) {
            return result;
        }

        try {
            if (obj instanceof String) {
                result = (String) obj;
            } else if (obj instanceof InputStream) {
                InputStream is = (InputStream) obj;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte barray[] = new byte[4096];
                int n;
                while ((n = is.read(barray)) > 0) {
                    baos.write(barray, 0, n);
                }

                byte[] ba = baos.toByteArray();
                result = bytesToString(ba);
            } else if (obj instanceof byte[]) {
                byte[] ba = (byte[]) obj;
                result = bytesToString(ba);
            }
        } catch (Exception ex) {
            result = null;
        }

        return result;
    }

    public static byte[] stringToBytes(String s) {
        return stringToBytes(s, null);
    }

    /**
     * Null or "" gives null, not an empty array. A null or empty encoding means UTF-8.
     */
    public static byte[] stringToBytes(String s, String encoding) {
        try {
            if (StringUtils.isEmpty(encoding))
                encoding = UTF8;
            return StringUtils.isEmpty(s) ? null : s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw new BCRuntimeException(e);
        }
    }

    public static boolean hasLength(String s) {
        return !noLength(s);
    }

    public static boolean noLength(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * True if the string contains ANY characters defined in 'chars'
     * 
     * @param s The String
     * @param chars the characters to look for
     * @return true if any of the characters is found in s
     */
    public static boolean containsChar(String s, CharSequence chars) {
        // s must not be null; empty chars gives false.
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (s.indexOf(c) != -1) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses value.toString() with no trimming, so "12 " falls back to def.
     */
    public static int stringToInt(Object value, int def) {
        if (value == null) {
            return def;
        }
        int ret = def;
        try {
            ret = Integer.valueOf(value.toString());
        } catch (Exception e) {
        }
        return ret;
    }

    public static long stringToLong(Object value, long def) {
        if (value == null) {
            return def;
        }
        long ret = def;
        try {
            ret = Long.valueOf(value.toString());
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Boolean.valueOf does not throw. Any text other than "true", ignoring case, gives false, so
     * def applies only to null.
     */
    public static boolean stringToBool(Object value, boolean def) {
        if (value == null) {
            return def;
        }
        boolean ret = def;
        try {
            ret = Boolean.valueOf(value.toString());
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * Text that is not a valid URI falls back to def.
     */
    public static URI stringToURI(Object value, URI def) {
        if (value == null) {
            return def;
        }
        URI ret = def;
        try {
            ret = new URI(value.toString());
        } catch (Exception e) {
        }
        return ret;
    }

}
