/*
 * Constraint failure that can carry the name of the offending item; itemName stays null until
 * setItemName is called.
 */
package com.tibco.ax.fw.cfg.common;

public class BCConstraintException extends BCObjectModelException {
  String itemName;

  public BCConstraintException(StringBuffer msg) {
    this(msg.toString());
  }
  public BCConstraintException(String msg) {
    super(msg);
  }
  public String getItemName() {
    return itemName;
  }
  public void setItemName(String itemName) {
    this.itemName = itemName;
  }

}
