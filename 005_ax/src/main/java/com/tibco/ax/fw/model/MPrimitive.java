/*
 * An abstract base for primitive types that supplies static factories. String and enum variants
 * are built fresh on each call. The bool, char, oid, datetime, blob and relation factories return
 * single instances created when the class loads, so every caller gets the same object.
 */
package com.tibco.ax.fw.model;

public abstract class MPrimitive extends MType
{
    public static MString createStringVariant(int width) { return new MString(width); }
    public static MEnum createEnumVariant(String name, String[] vals) { return new MEnum(name,vals); }

    public static MBool createBool() { return sBool; }
    public static MChar createChar() { return sChar; }
    public static MOid createOid() { return sOid; }
    public static MDateTime createDateTime() { return sDT; }
    public static MBinary createBlob() { return sBlob; }
    public static MRelation createRelation() { return sRel; }

    private static final MRelation sRel = new MRelation();
    private static final MBinary sBlob = new MBinary();
    private static final MBool sBool = new MBool();
    private static final MChar sChar = new MChar();
    private static final MOid sOid = new MOid();
    private static final MDateTime sDT = new MDateTime();
}
