package com.tibco.ax.fw.cfg.common;

import com.tibco.ax.fw.cfg.xsd.IConfigSchema;

/**
 * Compression order choices. The ids are null until iniz runs, so fromString and equals only work
 * after that call.
 */
public final class BCAS1Constant extends BCEnumeration {
  public static final BCAS1Constant BEFORE_SIGNING = new BCAS1Constant();
  public static final BCAS1Constant AFTER_SIGNING = new BCAS1Constant();
  
  private static final String STYPE2 = "ASxCompressionChoiceType";

  public static String[] getListOfCompressionOrders() {
    return new String[] { BEFORE_SIGNING.toString(), AFTER_SIGNING.toString() };
  }

  public static String getDefaultOrderAsString() {
    return(BEFORE_SIGNING.toString());
  }

  /**
   * Case-insensitive match. Null or unknown input gives null. Before iniz, this throws
   * NullPointerException.
   */
  public static BCAS1Constant fromString(String s) {
    if(cmp(BEFORE_SIGNING,s)) {
      return(BEFORE_SIGNING);
    } else if(cmp(AFTER_SIGNING,s)) {
      return(AFTER_SIGNING);
    } else {
      return(null);
    }
  }

  /** singleton'ish... constructor is private -- callers should get instances of this 
      object from the fromString method. This prevents any one else 
      from creating phony enumerations */
  private BCAS1Constant() {
  }

  public static void iniz(IConfigSchema xsd) {
    BEFORE_SIGNING.set(xsd,STYPE2,"CID_BS");
    AFTER_SIGNING.set(xsd,STYPE2,"CID_AS");
  }

}
