/*
 * Models AS2 options as two groups of constants: compression order (before or after signing) and
 * request-receipt method (none, or sync or async, signed or unsigned). Each constant's id stays
 * unset until iniz resolves it from the config schema. After that, the default and list helpers
 * hand out ids as strings, and fromString maps a string back to its constant.
 */
package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 *  AS2 specific options
 */
public final class BCAS2Constant extends BCEnumeration {
  public static final BCAS2Constant BEFORE_SIGNING     = new BCAS2Constant();
  public static final BCAS2Constant AFTER_SIGNING      = new BCAS2Constant();

  public static final BCAS2Constant NONE               = new BCAS2Constant();
  public static final BCAS2Constant SYNC_SIGNED        = new BCAS2Constant();
  public static final BCAS2Constant SYNC_UNSIGNED      = new BCAS2Constant();
  public static final BCAS2Constant ASYNC_SIGNED       = new BCAS2Constant();
  public static final BCAS2Constant ASYNC_UNSIGNED     = new BCAS2Constant();
  
  private static final String STYPE1 = "ASxRequestReceiptChoiceType";
  private static final String STYPE2 = "ASxCompressionChoiceType";

  
  public static String getDefaultOrderAsString()
  {
    return(BEFORE_SIGNING.toString());
  }
  public static String getDefaultMethodAsString()
  {
    return(BCAS2Constant.NONE.toString());
  }

  public static String[] getListOfCompressionOrders()
  {
    return new String[]
    { 
      BEFORE_SIGNING.toString(),
      AFTER_SIGNING.toString() 
    };
  }
  public static String[] getListOfRequestReceiptMethods()
  {
    return new String[]
    { 
      NONE.toString(),
      SYNC_SIGNED.toString(),
      SYNC_UNSIGNED.toString(),
      ASYNC_SIGNED.toString(),      
      ASYNC_UNSIGNED.toString()
    };
  }
  /**
   * The sync-only list is the full receipt list without the two async entries, kept in the same
   * order.
   */
  public static String[] getListOfSyncRequestReceiptMethods()
  {
    return new String[]
    { 
      NONE.toString(),
      SYNC_SIGNED.toString(),
      SYNC_UNSIGNED.toString()
    };
  }
  /**
   * Tries each constant in declaration order with a case-insensitive match and returns the first
   * hit, so if two constants ever resolved to the same id the earlier branch would win. An
   * unmatched or null string gives null. iniz must run first, because cmp calls equalsIgnoreCase
   * on the constant's id and throws while that id is still null.
   */
  public static BCAS2Constant fromString(String s)
  {
    if(cmp(BEFORE_SIGNING,s))
    {
      return(BEFORE_SIGNING);
    }
    else if(cmp(AFTER_SIGNING,s))
    {
      return(AFTER_SIGNING);
    }
    else if(cmp(NONE,s))
    {
      return(NONE);
    }
    else if(cmp(SYNC_SIGNED,s))
    {
      return(SYNC_SIGNED);
    }
    else if(cmp(SYNC_UNSIGNED,s))
    {
      return(SYNC_UNSIGNED);
    }
    else if(cmp(ASYNC_SIGNED,s))
    {
      return(ASYNC_SIGNED);
    }
    else if(cmp(ASYNC_UNSIGNED,s))
    {
      return(ASYNC_UNSIGNED);
    }
    else
    {
      return(null);
    }
  }
  private BCAS2Constant()
  {
    // singleton'ish... constructor is private -- callers should get instances of this 
    // object from the fromString method. This prevents any one else 
    // from creating phony enumerations
  }

  /**
   * Compression constants are looked up under the compression choice type and receipt constants
   * under the receipt choice type. The key CID_AS is used in both, and each lookup is scoped by
   * its own type.
   */
  public static void iniz(IConfigSchema xsd)
  {
    BEFORE_SIGNING.set(xsd,STYPE2,"CID_BS");
    AFTER_SIGNING.set(xsd,STYPE2,"CID_AS");
    NONE.set(xsd,STYPE1,"CID_NO");
    SYNC_SIGNED.set(xsd,STYPE1,"CID_SS");
    SYNC_UNSIGNED.set(xsd,STYPE1,"CID_SU");
    ASYNC_SIGNED.set(xsd,STYPE1,"CID_AS");
    ASYNC_UNSIGNED.set(xsd,STYPE1,"CID_AU");
  }

  
  
}
