package com.tibco.ax.fw.util.ipfilter;

import java.io.Serializable;

/**
 * Filter scope class.  Scopes instances are used to give you filter specificity.  You can define filters
 * on a trading partner basis, or to be applied to all trading partners.
 */

public abstract class FilterScope implements Serializable {

  /**
   *  The global scope instance
   */
  public static FilterScope GLOBAL = new GlobalScope();
  
  // Instance data
  private String value = "";
  
  /**
   * Constructor for the global scope
   */
  FilterScope(){};
  
  /**
   * Constructor for non-global scopes
   * @param value the scope value
   * @throws FilterException
   */
  FilterScope(String value) throws FilterException {
    // The value is validated before it is stored. This runs before the subclass constructor body,
    // so checkValue must not rely on subclass fields.
    checkValue(value);
    this.value = value;
  }
  
  /**
   * Throws FilterException if the value is invalid
   * @param value
   * @exception FilterException
   */
  protected abstract void checkValue(String value) throws FilterException;
    
  /**
   * Gets a string representation of this scope
   * @return a String representation of scope
   */
  public abstract String toString();
  
  /**
   * Gets the ID of this filter scope
   * @return The ID (short name) of this filter scope
   */
  public abstract String getId();
  
  /**
   * Gets the value (name) of this filter scope - depends on the type of scope
   * @return The value (name) of this filter scope
   */
  public String getValue(){
	  return value;
  }
  
  
  // Serial IDs
  private static final long serialVersionUID = 3951643622065951155L;

}
