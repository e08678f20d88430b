package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

public final class BCFlowDirection extends BCEnumeration
{
  /**
   * Ids are null until iniz runs.
   */
  public static final BCFlowDirection INBOUND     = new BCFlowDirection();
  public static final BCFlowDirection OUTBOUND    = new BCFlowDirection();
  public static final BCFlowDirection INIT2RESP   = new BCFlowDirection();
  public static final BCFlowDirection RESP2INIT   = new BCFlowDirection();
  private static final String STYPE = "DocFlowTypes";

  /**
   * returns the constant whose id matches the given string, ignoring case,
   * or null if none matches.
   */
  public static BCFlowDirection fromString(String s)
  {
    // Null or unmatched input gives null. Before iniz, this throws NullPointerException.
    if(cmp(INBOUND,s))
    {
      return(INBOUND);
    }
    else if(cmp(OUTBOUND,s))
    {
      return(OUTBOUND);
    }    
    else if(cmp(INIT2RESP,s))
    {
      return(INIT2RESP);
    }
    else if(cmp(RESP2INIT,s))
    {
      return(RESP2INIT);
    }
    else
    {
      return(null);
    }
  }
  private BCFlowDirection()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }

  /**
   * All four ids come from the DocFlowTypes schema type.
   */
  public static void iniz(IConfigSchema xsd)
  {
    INBOUND.set(xsd,STYPE,"CID_IB");
    OUTBOUND.set(xsd,STYPE,"CID_OB");
    INIT2RESP.set(xsd,STYPE,"CID_I2R");
    RESP2INIT.set(xsd,STYPE,"CID_R2I");
  }
  
  
}
