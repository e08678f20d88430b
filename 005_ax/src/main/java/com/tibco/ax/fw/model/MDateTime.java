/*
 * DATETIME model type whose Java equivalent is a new java.util.Date on each call.
 */
package com.tibco.ax.fw.model;

import java.util.Date;

public class MDateTime extends MPrimitive
{
  @Override
  public MTypeID rtti()
  {
    return MTypeID.DATETIME;
  }

  @Override
  public Object getJavaEquivalent()
  {
    return new Date();
  }
  
  protected MDateTime()
  {
  }
}
