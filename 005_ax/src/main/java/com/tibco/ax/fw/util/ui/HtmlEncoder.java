/*
 * Escapes a string for HTML by replacing double and single quotes, angle brackets, ampersand and
 * backslash with decimal numeric character references, and copies every other character unchanged.
 */
package com.tibco.ax.fw.util.ui;

import java.util.BitSet;

/**
 * @file com.tibco.ax.fw.util.ui.HtmlEncoder.java
 * HtmlEncoder implementation
 */

public class HtmlEncoder
{
    private static BitSet m_charsToEncode;

    static {

	// Lookup set of the code points to escape; characters above 255 read as unset, so they are
	// copied as they are.
	m_charsToEncode = new BitSet(256);
	m_charsToEncode.set(0x22); // "
	m_charsToEncode.set(0x27); // '
	m_charsToEncode.set(0x3C); // <
	m_charsToEncode.set(0x3E); // >
	m_charsToEncode.set(0x26); // &
	m_charsToEncode.set(0x5C); // backslash
    }

    public static String encode(String s)
    {
        StringBuffer buf = new StringBuffer("");

        int c;
	
        char ch;
	for(int i=0; i <= s.length()-1; i++){

	    ch = s.charAt(i);
            c = (int)s.charAt(i);

            // The escaped form uses the decimal code, so '<' (0x3C) becomes &#60; and '&' becomes
            // &#38;.
            if(m_charsToEncode.get(c)){
                buf.append("&#");
                buf.append(c);
                buf.append(";");
            } else {
                buf.append(ch);
            }
        }
        return buf.toString();
    }
}
