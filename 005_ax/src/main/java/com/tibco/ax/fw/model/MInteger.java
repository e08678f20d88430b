/*
 * A number type of a given precision whose runtime type id is INTEGER and whose Java equivalent is
 * a zero Integer.
 */
package com.tibco.ax.fw.model;

public class MInteger extends MNumber
{
    @Override
    public MTypeID rtti() { return MTypeID.INTEGER; }
    @Override
    public Object getJavaEquivalent() { return new Integer(0); }

    protected MInteger(int prec)
    {
        super(prec);
    }
}
