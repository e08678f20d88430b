/*
 * DOUBLE real type that passes precision and scale to MReal; its Java equivalent is a Double of
 * 0.0.
 */
package com.tibco.ax.fw.model;

public class MDouble extends MReal
{
  @Override
  public MTypeID rtti()
  {
    return MTypeID.DOUBLE;
  }

  @Override
  public Object getJavaEquivalent()
  {
    return new Double(0.0);      
  }
  
  protected MDouble(int prec, int scale)
  {
    super(prec, scale);
  }
}
