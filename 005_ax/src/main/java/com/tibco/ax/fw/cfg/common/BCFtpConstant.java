package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  handles the enumerations used in FTP transport method options
 *  /xsd:schema/xsd:simpleType[@name='FtpTransferModeType']
 */
public final class BCFtpConstant  extends BCEnumeration
{   
  /**
   * Ids are null until iniz runs.
   */
  public static final BCFtpConstant ASCII       = new BCFtpConstant();
  public static final BCFtpConstant BIN = new BCFtpConstant();

  private static final String STYPE = "FtpTransferModeType";

  /**
   * Binary, not ASCII, is the default transfer mode.
   */
  public static String getDefaultAsString()
  {
    return(BIN.toString());
  }

  /**
   * for the value set, we do not need special 
   * formatting, so just return the enum ids.
   */
  public static String[] getListOfModes()
  {
    return new String[]
    {
      ASCII.toString(),
      BIN.toString()
    };
  }
  public static BCFtpConstant fromString(String s)
  {
    // Null or unmatched input gives null. Before iniz, this throws NullPointerException.
    if(cmp(ASCII,s))
    {
      return(ASCII);
    }
    else if(cmp(BIN,s))
    {
      return(BIN);
    }
    else
    {
      return(null);
    }
  }
  
  private BCFtpConstant()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }

  public static void iniz(IConfigSchema xsd)
  {
    ASCII.set(xsd,STYPE,"CID_ASC");
    BIN.set(xsd,STYPE,"CID_BIN");
  }
  
}
