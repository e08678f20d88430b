// Stand-in for the maker's XML library: common casts of one atomic value from its text form.
package com.tibco.xml.data.primitive.values;

import com.tibco.xml.data.primitive.SerializationContext;
import com.tibco.xml.data.primitive.XmlAtomicValue;
import com.tibco.xml.data.primitive.XmlAtomicValueCastException;

import java.util.Base64;

public abstract class AtomicValueBase implements XmlAtomicValue {
    protected final String mText;

    protected AtomicValueBase(String text) {
        mText = text == null ? "" : text;
    }

    public boolean isEmpty() {
        return false;
    }

    public int size() {
        return 1;
    }

    public XmlAtomicValue getAtom(int index) {
        if (index != 0) {
            throw new IndexOutOfBoundsException(String.valueOf(index));
        }
        return this;
    }

    public String getSerializedForm(SerializationContext context) {
        return mText;
    }

    public String castAsString() {
        return mText;
    }

    public boolean castAsBoolean() {
        String s = mText.trim();
        if ("true".equals(s) || "1".equals(s)) {
            return true;
        }
        if ("false".equals(s) || "0".equals(s)) {
            return false;
        }
        throw new XmlAtomicValueCastException("Not a boolean: " + s);
    }

    public int castAsInt() {
        try {
            return Integer.parseInt(trimPlus());
        } catch (NumberFormatException e) {
            throw new XmlAtomicValueCastException("Not an int: " + mText, e);
        }
    }

    public long castAsLong() {
        try {
            return Long.parseLong(trimPlus());
        } catch (NumberFormatException e) {
            throw new XmlAtomicValueCastException("Not a long: " + mText, e);
        }
    }

    public double castAsDouble() {
        String s = mText.trim();
        try {
            return "INF".equals(s) ? Double.POSITIVE_INFINITY
                : "-INF".equals(s) ? Double.NEGATIVE_INFINITY : Double.parseDouble(s);
        } catch (NumberFormatException e) {
            throw new XmlAtomicValueCastException("Not a double: " + mText, e);
        }
    }

    public byte[] castAsBase64Binary() {
        try {
            return Base64.getMimeDecoder().decode(mText.trim());
        } catch (IllegalArgumentException e) {
            throw new XmlAtomicValueCastException("Not base64 binary: " + e.getMessage(), e);
        }
    }

    private String trimPlus() {
        String s = mText.trim();
        return s.startsWith("+") ? s.substring(1) : s;
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && mText.equals(((AtomicValueBase) o).mText);
    }

    public int hashCode() {
        return mText.hashCode();
    }

    public String toString() {
        return mText;
    }
}
