package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  handles the enumerations used in FTPS transport method options
 *  /xsd:schema/xsd:simpleType[@name='FtpsTransferModeType']
 */
public final class BCFtpsConstant extends BCEnumeration
{
  /**
   * Ids are null until iniz runs.
   */
  public static final BCFtpsConstant SSLONLY    = new BCFtpsConstant();
  public static final BCFtpsConstant SSL        = new BCFtpsConstant();
  public static final BCFtpsConstant TLS        = new BCFtpsConstant();
  
  private static final String STYPE = "FtpsTransferModeType";

  /**
   * SSL is the default, not SSLONLY or TLS.
   */
  public static String getDefaultAsString()
  {
    return(SSL.toString());
  }

  /**
   * for the value set we do not need special 
   * formatting, so just return the enum ids.
   */
  public static String[] getListOfModes()
  {    
    return new String[]
    {
      SSLONLY.toString(), 
      SSL.toString(), 
      TLS.toString()    
    };
  }
  public static BCFtpsConstant fromString(String s)
  {
    // SSLONLY and SSL are distinct constants with distinct schema ids. Null or unmatched input
    // gives null.
    if(cmp(SSLONLY,s))
    {
      return(SSLONLY);
    }
    else if(cmp(SSL,s))
    {
      return(SSL);
    }
    else if(cmp(TLS,s))
    {
      return(TLS);
    }
    else
    {
      return(null);
    }
  }
  
  private BCFtpsConstant()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }

  /**
   * All three ids come from the FtpsTransferModeType schema type.
   */
  public static void iniz(IConfigSchema xsd)
  {
    SSLONLY.set(xsd,STYPE,"CID_SSLONLY");
    SSL.set(xsd,STYPE,"CID_SSL");
    TLS.set(xsd,STYPE,"CID_TLS");
  }
  
}
