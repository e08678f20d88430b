package com.tibco.ax.fw.xml5;

import java.util.Map;
import java.util.TreeMap;

import org.xml.sax.Attributes;

public class XmlParserMiscUtil {

	/**
	 * Escapes XML special characters and CR/LF as character entities.
	 * @param inStr the text to escape, may be null
	 * @return the escaped text
	 */
	public static String entityEscape(final String inStr)
	{
	// Special entity escaping
	StringBuffer outBuf = new StringBuffer(inStr == null ? 0 : inStr.length());
	// Null input is treated as empty and gives "".
	final int inLen = inStr == null ? 0 : inStr.length();
	
	for (int i=0; i<inLen; i++) {
	    char c = inStr.charAt(i);
	    switch (c) {
	        case '<' : 	outBuf.append("&lt;");		break;
	        case '>' : 	outBuf.append("&gt;");		break;
	        case '&' : 	outBuf.append("&amp;");		break;
	        case '"' : 	outBuf.append("&quot;");	break;
	        case '\'' :	outBuf.append("&apos;");	break;
	        // CR and LF are written as character references so that line-end and attribute-value
	        // normalization keep them when the text is parsed again.
	        case '\r' : outBuf.append("&#13;");		break;
	        case '\n' : outBuf.append("&#10;");		break;
	        default : 	outBuf.append(c);	
	    }

	}
	return outBuf.toString();

	} 

	/**
	 * convert a SAX Attributes to Map
	 *
	 * @param attrs the SAX attributes
	 * @return the attributes as a java Map object, keyed by local name, or by qualified name when the local name is empty
	 */
	public static Map attributesToMap(final Attributes attrs) 
	{
	    // A TreeMap iterates in local-name order; a later attribute with the same local name
	    // replaces the earlier one.
	    Map ret = new TreeMap();
	    for(int i=0;i<attrs.getLength();i++) {
			// Without namespace processing, a SAX parser may give an empty local name.
			String name = attrs.getLocalName(i);
			if (name == null || name.length() == 0) {
				name = attrs.getQName(i);
			}
			ret.put(name, attrs.getValue(i));
		}
	    return ret;
	}
		
}
