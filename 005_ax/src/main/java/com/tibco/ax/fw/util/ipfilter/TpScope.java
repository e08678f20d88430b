package com.tibco.ax.fw.util.ipfilter;

/**
 * Trading partner filter scope
 */

public class TpScope extends FilterScope {

  /**
   * Instantiates a trading partner scope 
   * @param tpName The trading partner name
   * @throws FilterException
   */
  public TpScope(String tpName) throws FilterException {
    super(tpName);
  }

  protected void checkValue(String value) throws FilterException {
    // Null and blank names are rejected. Other names are stored untrimmed, so "A " and "A" are
    // different scopes.
    if((value == null) || ("".equals(value.trim()))){
      throw new FilterException("Invalid TP scope");
    }
  }
  
  /**
   * @return tp for trading partner
   */
  public String getId(){
    return "tp";
  }
  
  /**
   * @return <tp: trading partnername>
   */
  public String toString(){
    return "<" + getId() + ": " + getValue() + ">";
  }
  
  /**
   * @return True if object is a tp filter for the same tp name
   */
  public boolean equals(Object obj){
    if(obj instanceof TpScope){
      // The comparison is exact and case-sensitive on the trading partner name.
      return ((TpScope)obj).getValue().equals(getValue());
    }
    return false;
  }

  private static final long serialVersionUID = -5752539376738078871L;
}
