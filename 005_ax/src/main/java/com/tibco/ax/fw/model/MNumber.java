/*
 * An abstract base for numeric types that holds a precision; its static factories create integer
 * and long variants with the given precision.
 */
package com.tibco.ax.fw.model;

public abstract class MNumber extends MPrimitive
{
    public static MInteger createIntegerVariant(int prec) { return new MInteger(prec); }
    public static MLong createLongVariant(int prec) { return new MLong(prec); }

    public int getPrecision() { return mPrec; }

    protected MNumber(int prec) { mPrec = prec; }

    protected int mPrec;
}
