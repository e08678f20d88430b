/*
 * The oid type: a string type of width 128 whose type id is OID and whose Java equivalent is an
 * empty String.
 */
package com.tibco.ax.fw.model;

public class MOid extends MString
{
    @Override
    public MTypeID rtti() { return MTypeID.OID; }
    @Override
    public Object getJavaEquivalent() { return new String(); }

    protected MOid()
    {
        super(128);
    }
}
