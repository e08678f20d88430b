/*
 * Groups the collection model types and hands out one shared MList, MDictionary and MSet; each
 * create call returns that same object, not a new one.
 */
package com.tibco.ax.fw.model;

public abstract class MCollection extends MPrimitive
{
  public static MList createList()
  {
    return sList;
  }
  
  public static MDictionary createDictionary()
  {
    return sDict;
  }
  
  public static MSet createSet()
  {
    return sSet;
  }
  
  private static final MList sList = new MList();
  private static final MDictionary sDict = new MDictionary();
  private static final MSet sSet = new MSet();
}
