/*
 * A number type of a given precision whose type id is LONG and whose Java equivalent is a zero
 * Long.
 */
package com.tibco.ax.fw.model;

public class MLong extends MNumber
{
    @Override
    public MTypeID rtti() { return MTypeID.LONG; }
    @Override
    public Object getJavaEquivalent() { return new Long(0); }

    protected MLong(int prec)
    {
        super(prec);
    }
}
