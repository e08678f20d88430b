// Stand-in for the data grid's com.tibco.as.space.FieldDef: one typed field of a space.
package com.tibco.as.space;

import java.io.Serializable;

public final class FieldDef implements Serializable {
    public enum FieldType {
        BOOLEAN, CHAR, SHORT, INTEGER, LONG, FLOAT, DOUBLE, STRING, DATETIME, BLOB
    }

    private final String mName;
    private final FieldType mType;
    private boolean mNullable;

    private FieldDef(String name, FieldType type) {
        mName = name;
        mType = type;
    }

    public static FieldDef create(String name, FieldType type) {
        return new FieldDef(name, type);
    }

    public String getName() {
        return mName;
    }

    public FieldType getType() {
        return mType;
    }

    public FieldDef setNullable(boolean nullable) {
        mNullable = nullable;
        return this;
    }

    public boolean isNullable() {
        return mNullable;
    }

    /** The value as this field's type holds it; ASException when it cannot be. */
    Object coerce(Object v) throws ASException {
        if (v == null) {
            return null;
        }
        try {
            switch (mType) {
                case STRING:
                    return v instanceof String ? v : String.valueOf(v);
                case SHORT:
                    return Short.valueOf(((Number) v).shortValue());
                case INTEGER:
                    return v instanceof Boolean ? Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0)
                            : Integer.valueOf(((Number) v).intValue());
                case LONG:
                    return Long.valueOf(((Number) v).longValue());
                case FLOAT:
                    return Float.valueOf(((Number) v).floatValue());
                case DOUBLE:
                    return Double.valueOf(((Number) v).doubleValue());
                case BOOLEAN:
                    return (Boolean) v;
                case CHAR:
                    return (Character) v;
                case DATETIME:
                    return v instanceof java.util.Date ? DateTime.create(((java.util.Date) v).getTime()) : (DateTime) v;
                default:
                    return (byte[]) v;
            }
        } catch (ClassCastException e) {
            throw new ASException("Field " + mName + " of type " + mType + " cannot hold " + v.getClass().getName());
        }
    }
}
