package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  list of sections in data base used by the object model
 *  enforces a singleton pattern
 */
public class BCDbMapConstant  extends BCEnumeration
{
  /**
   * Ids are null until iniz runs.
   */
  public static final BCDbMapConstant NR     = new BCDbMapConstant();
  public static final BCDbMapConstant AUDIT     = new BCDbMapConstant();
  public static final BCDbMapConstant RUNTIME   = new BCDbMapConstant();
  private static final String STYPE = "DBMapsType";
  /**
   * returns the constant whose id matches the given string, ignoring case,
   * or null if none matches.
   */
  public static BCDbMapConstant fromString(String s)
  {
    // Null or unmatched input gives null. Before iniz, this throws NullPointerException.
    if(cmp(NR,s))
    {
      return(NR);
    }
    else if(cmp(AUDIT,s))
    {
      return(AUDIT);
    }
    else if(cmp(RUNTIME,s))
    {
      return(RUNTIME);
    }
    else
    {
      return(null);
    }
  }
  /**
   * returns the ids of all maps as plain Strings - no special formatting
   * is done here
   */
  public static String[] getListOfMaps()
  {
    // The order is RUNTIME, NR, AUDIT, not declaration order. Callers that index into the array
    // depend on it.
    return new String[]
    { 
      RUNTIME.toString(), 
      NR.toString(), 
      AUDIT.toString() 
    };
  }

  private BCDbMapConstant()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }
  /**
   * All three ids come from the DBMapsType schema type.
   */
  public static void iniz(IConfigSchema xsd)
  {
    NR.set(xsd,STYPE,"CID_NR");
    AUDIT.set(xsd,STYPE,"CID_AUDIT");
    RUNTIME.set(xsd,STYPE,"CID_RT");
  }
  
}
