// Stand-in for the maker's XML library class: an xs:NCName value.
package com.tibco.xml.data.primitive.values;

import com.tibco.xml.data.primitive.XmlAtomicValueParseException;

public class XsNcName extends AtomicValueBase {
    public XsNcName(String value) {
        super(value);
    }

    /** Checks that the text is a name with no colon, as XML Namespaces defines NCName. */
    public static XsNcName parseNcName(String s) throws XmlAtomicValueParseException {
        if (s == null || s.length() == 0) {
            throw new XmlAtomicValueParseException("An NCName cannot be empty");
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean ok = i == 0 ? (Character.isLetter(c) || c == '_')
                : (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || Character.getType(c) == Character.NON_SPACING_MARK);
            if (!ok) {
                throw new XmlAtomicValueParseException("'" + s + "' is not a valid NCName");
            }
        }
        return new XsNcName(s);
    }
}
