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

    public byte[] castAsBase64Binary() {
        try {
            return Base64.getMimeDecoder().decode(mText.trim());
        } catch (IllegalArgumentException e) {
            throw new XmlAtomicValueCastException("Not base64 binary: " + e.getMessage(), e);
        }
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
