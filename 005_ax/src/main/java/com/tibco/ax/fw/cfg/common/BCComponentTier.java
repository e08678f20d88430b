package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  component tier options 
 *  /xsd:schema/xsd:simpleType[@name='TierTypesType']
 */
public final class BCComponentTier  extends BCEnumeration
{  
  public static final BCComponentTier DMZ       = new BCComponentTier();
  public static final BCComponentTier MSH       = new BCComponentTier();
  public static final BCComponentTier BMH       = new BCComponentTier();
  public static final BCComponentTier PRIVPROC  = new BCComponentTier();
  
  private static final String STYPE = "TierTypesType";

  /**
   * Returns DMZ, MSH, BMH, PRIVPROC in this order. Entries are null until iniz runs.
   */
  public static String[] getListOfTiers()
  {
    return new String[]
    { 
      DMZ.toString(), 
      MSH.toString(), 
      BMH.toString(),      
      PRIVPROC.toString()
    };
  }
  /**
   * returns the constant whose id matches the given string, ignoring case,
   * or null if none matches.
   */
  public static BCComponentTier fromString(String s)
  {
    // Null or unmatched input gives null. Before iniz, this throws NullPointerException.
    if(cmp(DMZ,s))
    {
      return(DMZ);
    }
    else if(cmp(MSH,s))
    {
      return(MSH);
    }
    else if(cmp(BMH,s))
    {
      return(BMH);
    }
    else if(cmp(PRIVPROC,s))
    {
      return(PRIVPROC);
    }
    else
    {
      return(null);
    }
  }
  private BCComponentTier()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }

  /**
   * The ids are fixed literals assigned here. The schema argument is never consulted for tiers.
   */
  public static void iniz(IConfigSchema xsd)
  {
    DMZ.mID = "DMZ";
    MSH.mID = "MSH";
    BMH.mID = "BMH";
    PRIVPROC.mID = "PRIVPROC";
  }
  
}
