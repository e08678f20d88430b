package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  encryption based modes
 *  /xsd:schema/AuthenticationModeType
 */
public final class BCAuthenticationMode  extends BCEnumeration
{  
  /**
   * Every id stays null until iniz runs. fromString and equals throw NullPointerException before
   * then.
   */
  public static final BCAuthenticationMode CERTS_SS          = new BCAuthenticationMode();
  public static final BCAuthenticationMode CERTS           = new BCAuthenticationMode(); 
  public static final BCAuthenticationMode SYM_SS       = new BCAuthenticationMode();
  public static final BCAuthenticationMode SS             = new BCAuthenticationMode();
  public static final BCAuthenticationMode SYM_CERTS_SS     = new BCAuthenticationMode();
  private static final String STYPE = "AuthenticationModeType";

  /**
   * returns the constant whose id matches the given string, ignoring case,
   * or null if none matches.
   */
  public static BCAuthenticationMode fromString(String s)
  {
    if(cmp(CERTS_SS,s))
    {
      return(CERTS_SS);
    }
    else if(cmp(CERTS,s))
    {
      return(CERTS);
    }
    else if(cmp(SYM_SS,s))
    {
      return(SYM_SS);
    }
    else if(cmp(SS,s))
    {
      return(SS);
    }
    else if(cmp(SYM_CERTS_SS,s))
    {
      return(SYM_CERTS_SS);
    }
    else
    {
      return(null);
    }
  }
  private BCAuthenticationMode()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }

  /**
   * All five constants read their ids from the single AuthenticationModeType schema type.
   */
  public static void iniz(IConfigSchema xsd)
  {
    CERTS_SS.set(xsd,STYPE,"CID_CASS");
    CERTS.set(xsd,STYPE,"CID_CO");
    SYM_SS.set(xsd,STYPE,"CID_SSSO");
    SS.set(xsd,STYPE,"CID_SSO");
    SYM_CERTS_SS.set(xsd,STYPE,"CID_SCASS");
  }

 
  
}
