/*
 * DICT collection type whose Java equivalent is a fresh HashMap on each call.
 */
package com.tibco.ax.fw.model;

import java.util.HashMap;

public class MDictionary extends MCollection
{
  @Override
  public MTypeID rtti()
  {
    return MTypeID.DICT;
  }
  
  @Override
  public Object getJavaEquivalent()
  {
    return new HashMap();      
  }
}
