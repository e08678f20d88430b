package com.tibco.ax.fw.util;

/**
 * Class encapsulate partner name, host name, operation list
 * and inbox state.
 */
public class PartnerThreadContext {
  /**
   * Plain mutable holder with no synchronization. mInbox starts as false, and the string fields
   * start as null until set.
   */
  protected    String   mPartnerName;
  protected    String   mHostName;
  protected    String   mAll;
  protected    boolean  mInbox;
  
  /**
   * set partner name
   * @param p partner name
   *
   */
  public void  setPartnerName (String p) {
    mPartnerName = p;
  }
  /**
   * return partner name
   * @return partner name
   */
  public String getPartnerName () {
    return mPartnerName;
  }
  
  /**
   * set host name
   * @param h host name
   */
  public void setHostName (String h) {
    mHostName = h;
  }
  
  /**
   * return host name
   * @return host name
   */
  public String getHostName () {
    return mHostName;
  }
  
  /**
   * set the operation list
   * @param all operation list
   */
  
  public void setOpList (String all) {
    mAll = all;
  }
  
  public String getOpList () {
    return mAll;
  }
  
  public boolean getInbox() {
    return mInbox;
  }
  
  public void setInbox(boolean inb) {
    mInbox = inb;
  }
}
