/*
 * A floating type with precision and scale whose runtime type id is FLOAT and whose Java
 * equivalent is a zero Float.
 */
package com.tibco.ax.fw.model;

public class MFloat extends MReal
{
    @Override
    public MTypeID rtti() { return MTypeID.FLOAT; }
    @Override
    public Object getJavaEquivalent() { return new Float(0); }

    protected MFloat(int prec, int scale)
    {
        super(prec, scale);
    }
}
