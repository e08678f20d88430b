/*
 * Defines a fixed set of named type identifiers that are compared by reference. fromString maps
 * case-insensitive names, plus a few column-style aliases, onto these constants. fromID builds a
 * default MType description for an identifier through the MPrimitive, MNumber, MReal and
 * MCollection creators.
 */
package com.tibco.ax.fw.model;

import java.io.Serializable;

public class MTypeID implements Serializable {
    public static final MTypeID PRIMITIVE = new MTypeID("Primitive");

    public static final MTypeID BLOB = new MTypeID("Blob");

    public static final MTypeID CHAR = new MTypeID("Character");

    public static final MTypeID BOOL = new MTypeID("Boolean");

    public static final MTypeID INTEGER = new MTypeID("Integer");

    public static final MTypeID LONG = new MTypeID("Long");

    public static final MTypeID FLOAT = new MTypeID("Float");

    public static final MTypeID DOUBLE = new MTypeID("Double");

    public static final MTypeID STRING = new MTypeID("String");

    public static final MTypeID OID = new MTypeID("OID");

    public static final MTypeID DATETIME = new MTypeID("Datetime");

    public static final MTypeID ENUM = new MTypeID("Enumeration");

    public static final MTypeID COLLECTION = new MTypeID("Collection");

    public static final MTypeID LIST = new MTypeID("List");

    public static final MTypeID DICT = new MTypeID("Dictionary");

    public static final MTypeID SET = new MTypeID("Set");

    public static final MTypeID RELATION = new MTypeID("Relation");

    public static final MTypeID UDT = new MTypeID("UserDefined");

    public static final MTypeID INTERFACE = new MTypeID("Interface");

    public static final MTypeID CLAZZ = new MTypeID("Class");

    /**
     * The constructor is private, so the constants declared here are the only instances this class
     * creates, which is what makes the == checks in fromID valid.
     */
    private MTypeID(String name) {
        this.mID = name;
    }

    @Override
    public String toString() {
        return this.mID;
    }

    /**
     * Tests run in declaration order and the first match wins. For example, "bigint" yields LONG
     * and "TIMESTAMP" yields DATETIME. Because equalsIgnoreCase(null) is false, both null and
     * unrecognised text return null.
     */
    public static MTypeID fromString(String s) {
        if (PRIMITIVE.toString().equalsIgnoreCase(s))
            return PRIMITIVE;
        if (BLOB.toString().equalsIgnoreCase(s))
            return BLOB;
        if (CHAR.toString().equalsIgnoreCase(s))
            return CHAR;
        // "BOOLEANINT" is accepted as an alias of Boolean, just as BIGINT, VARCHAR and TIMESTAMP
        // are accepted for Long, String and Datetime below.
        if (BOOL.toString().equalsIgnoreCase(s) || "BOOLEANINT".equalsIgnoreCase(s))
            return BOOL;
        if (INTEGER.toString().equalsIgnoreCase(s))
            return INTEGER;
        if (LONG.toString().equalsIgnoreCase(s) || "BIGINT".equalsIgnoreCase(s))
            return LONG;
        if (FLOAT.toString().equalsIgnoreCase(s))
            return FLOAT;
        if (DOUBLE.toString().equalsIgnoreCase(s))
            return DOUBLE;
        if (STRING.toString().equalsIgnoreCase(s) || "VARCHAR".equalsIgnoreCase(s))
            return STRING;
        if (OID.toString().equalsIgnoreCase(s))
            return OID;
        if (DATETIME.toString().equalsIgnoreCase(s) || "TIMESTAMP".equalsIgnoreCase(s))
            return DATETIME;
        if (ENUM.toString().equalsIgnoreCase(s))
            return ENUM;
        if (COLLECTION.toString().equalsIgnoreCase(s))
            return COLLECTION;
        if (LIST.toString().equalsIgnoreCase(s))
            return LIST;
        if (DICT.toString().equalsIgnoreCase(s))
            return DICT;
        if (SET.toString().equalsIgnoreCase(s))
            return SET;
        if (RELATION.toString().equalsIgnoreCase(s))
            return RELATION;
        if (UDT.toString().equalsIgnoreCase(s))
            return UDT;
        if (INTERFACE.toString().equalsIgnoreCase(s))
            return INTERFACE;
        if (CLAZZ.toString().equalsIgnoreCase(s))
            return CLAZZ;
        return null;
    }

    /**
     * Compares by reference, so only the constants themselves match. PRIMITIVE, COLLECTION,
     * RELATION, UDT, INTERFACE, CLAZZ and null fall through to null, so callers must handle a null
     * type for these identifiers.
     */
    public static MType fromID(MTypeID id) {
        if (BLOB == id)
            return MPrimitive.createBlob();
        if (CHAR == id)
            return MPrimitive.createChar();
        if (BOOL == id)
            return MPrimitive.createBool();
        if (INTEGER == id)
            return MNumber.createIntegerVariant(4);
        if (LONG == id)
            return MNumber.createLongVariant(8);
        if (FLOAT == id)
            return MReal.createFloatVariant(8, 4);
        if (DOUBLE == id)
            return MReal.createDoubleVariant(8, 4);
        if (STRING == id)
            return MPrimitive.createStringVariant(255);
        if (OID == id)
            return MPrimitive.createOid();
        if (DATETIME == id)
            return MPrimitive.createDateTime();
        // The enumeration is created with an empty name and no values.
        if (ENUM == id)
            return MPrimitive.createEnumVariant("", new String[0]);
        if (LIST == id)
            return MCollection.createList();
        if (DICT == id)
            return MCollection.createDictionary();
        if (SET == id)
            return MCollection.createSet();
        return null;
    }

    private String mID;
}
