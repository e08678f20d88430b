package com.tibco.ax.fw.util;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * StringSubs is a string utility class.
 */
public class StringSubs {
    private static final boolean DEBUG = false;

    /**
     * Returns a StringBuffer by reading a stream and applying the specified
     * substitutions. subsMap format:
     * 
     * <pre>
     *  Object subsMap[][] = {
     *        {&quot;INPUT_PATH&quot;, &quot;c:\\myTest cases\\inputs&quot;},
     *        {&quot;OUTPUT_PATH&quot;, &quot;c:\\myTest cases\\outputs&quot;},
     *        {&quot;SETTINGS_PATH&quot;, &quot;c:\\myTest cases\\tws&quot;}};
     * 
     * </pre>
     */
    public static StringBuffer readAndSubs(InputStream sReader, Object[] subsMap, boolean compareIgnoreCase) throws Exception {
        // Reads the whole stream, then replaces every occurrence of each key with its value. Bytes
        // are decoded once, after the whole stream is read, with the platform charset.
        StringBuffer sBuf = new StringBuffer();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int nRead;
        byte[] buff = new byte[4096];

        int nCurrentCount = 0;
        while ((nRead = sReader.read(buff)) >= 0) {
            bytes.write(buff, 0, nRead);
            nCurrentCount += nRead;
            sReader.mark(nCurrentCount);
        }
        sBuf.append(bytes.toString());

        // -----

        Vector controls = new Vector();
        String k, v;
        // With compareIgnoreCase, matches are found in a lowercased copy, and their indexes are
        // applied to sBuf.
        String sStr = compareIgnoreCase ? sBuf.toString().toLowerCase() : sBuf.toString();

        for (int i = 0; i < subsMap.length; i++) {
            // Each entry must be a String[] of {key, value}; anything else throws
            // ClassCastException.
            String m[] = (String[]) subsMap[i];
            k = compareIgnoreCase ? m[0].toLowerCase() : m[0];
            v = m[1];
            int lastIndex = sStr.indexOf(k);
            while (lastIndex >= 0) {
                // controls stays sorted by start index. A match at the same start as an earlier
                // one replaces it, so the later subsMap entry wins there. Of matches that start
                // elsewhere but overlap, the one starting first is kept below.
                int p = controls.size() - 1;
                for (; p >= 0; p--) {
                    Object[] list = (Object[]) controls.elementAt(p);
                    int ind = ((Integer) list[0]).intValue();
                    if (ind > lastIndex)
                        continue;
                    if (ind < lastIndex)
                        p++;
                    else {
                        // already covered by another string
                        controls.remove(p);
                    }
                    break;
                }
                if (p < 0)
                    p = 0;

                controls.add(p, new Object[] { new Integer(lastIndex), new Integer(lastIndex + k.length()), v });

                // The search resumes after the match, so one key's matches never overlap each
                // other.
                lastIndex = sStr.indexOf(k, lastIndex + k.length());
            }
        }

        // A match starting inside the one kept before it is dropped, so no two ranges overlap.
        int keptEnd = 0;
        for (int k1 = 0; k1 < controls.size();) {
            Object[] ctrl = (Object[]) controls.elementAt(k1);
            if (((Integer) ctrl[0]).intValue() < keptEnd)
                controls.remove(k1);
            else {
                keptEnd = ((Integer) ctrl[1]).intValue();
                k1++;
            }
        }

        // Replacing from the last match backwards keeps earlier indexes valid when lengths change.
        // For example, replacing "ab" at 0 with "xyz" first would shift a match at 5 to 6.
        for (int k1 = controls.size() - 1; k1 >= 0; k1--) {
            Object[] ctrl = (Object[]) controls.elementAt(k1);
            int startI = ((Integer) ctrl[0]).intValue();
            int endI = ((Integer) ctrl[1]).intValue();
            String value = (String) ctrl[2];

            sBuf.replace(startI, endI, value);
        }

        // -----

        return sBuf;
    }

    public static StringBuffer readAndSubs(InputStream sReader, Object[] subsMap) throws Exception {
        return readAndSubs(sReader, subsMap, false);
    }

    private static final String MACRO_SUBS_BACK_SLASH = "f_subsBackSlash";

    private static final int MACRO_SUBS_BACK_SLASH_LEN = MACRO_SUBS_BACK_SLASH.length();

    /*
     * Evaluates macro "f_subsBackSlash(aaa\bbb\ccc\d\eee)" result
     * "aaa/bbb/ccc/d/eee"; nested macros are not supported
     */
    public static String evalMacro(final String s) {
        // The prefix is case-sensitive, and whitespace is trimmed before the parentheses.
        // "f_subsBackSlash (a\b)" gives "a/b" and "f_subsBackSlash()" gives "". Any other input is
        // returned unchanged.
        if (s == null)
            return null;
        if (s.startsWith(MACRO_SUBS_BACK_SLASH)) {
            String s1 = s.substring(MACRO_SUBS_BACK_SLASH_LEN).trim();
            int sLen = s1.length();
            if (sLen < 1)
                return s;
            if (s1.charAt(0) == '(' && s1.charAt(sLen - 1) == ')') {
                return s1.substring(1, sLen - 1).replace('\\', '/');
            } else {
                return s;
            }
        } else {
            return s;
        }
    }

}
