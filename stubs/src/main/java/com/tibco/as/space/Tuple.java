// Stand-in for the data grid's com.tibco.as.space.Tuple: named field values, the unit a space stores.
package com.tibco.as.space;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class Tuple implements Serializable {
    private final LinkedHashMap mFields = new LinkedHashMap();

    private Tuple() {
    }

    public static Tuple create() {
        return new Tuple();
    }

    Tuple copy() {
        Tuple t = new Tuple();
        t.mFields.putAll(mFields);
        return t;
    }

    public Tuple put(String name, Object value) {
        mFields.put(name, value);
        return this;
    }

    public Tuple putString(String name, String v) {
        return put(name, v);
    }

    public Tuple putChar(String name, Character v) {
        return put(name, v);
    }

    public Tuple putBoolean(String name, Boolean v) {
        return put(name, v);
    }

    public Tuple putShort(String name, Short v) {
        return put(name, v);
    }

    public Tuple putInt(String name, Integer v) {
        return put(name, v);
    }

    public Tuple putLong(String name, Long v) {
        return put(name, v);
    }

    public Tuple putFloat(String name, Float v) {
        return put(name, v);
    }

    public Tuple putDouble(String name, Double v) {
        return put(name, v);
    }

    public Tuple putDateTime(String name, DateTime v) {
        return put(name, v);
    }

    public Tuple putBlob(String name, byte[] v) {
        return put(name, v);
    }

    public Object get(String name) {
        return mFields.get(name);
    }

    public String getString(String name) {
        Object v = mFields.get(name);
        return v == null ? null : v.toString();
    }

    public Short getShort(String name) {
        Object v = mFields.get(name);
        return v == null ? null : Short.valueOf(((Number) v).shortValue());
    }

    public Long getLong(String name) {
        Object v = mFields.get(name);
        return v == null ? null : Long.valueOf(((Number) v).longValue());
    }

    public byte[] getBlob(String name) {
        return (byte[]) mFields.get(name);
    }

    public Set<String> getFieldNames() {
        return mFields.keySet();
    }

    boolean sameAs(Tuple o) {
        if (o == null || o.mFields.size() != mFields.size()) {
            return false;
        }
        for (Iterator it = mFields.entrySet().iterator(); it.hasNext();) {
            Map.Entry e = (Map.Entry) it.next();
            Object a = e.getValue();
            Object b = o.mFields.get(e.getKey());
            if (a instanceof byte[] && b instanceof byte[] ? !Arrays.equals((byte[]) a, (byte[]) b)
                    : a == null ? b != null || !o.mFields.containsKey(e.getKey()) : !a.equals(b)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return "Tuple" + mFields;
    }
}
