package com.tibco.ax.fw.util.ipfilter;

/**
 * Global filter scope.  This has a trivial implementation.
 */

public class GlobalScope extends FilterScope {

  /**
   * Constructor for the global scope
   */
  GlobalScope(){}
  
  /**
   * This accepts any value. The GlobalScope constructor goes through the no-argument super
   * constructor, so this is never called from there.
   */
  protected void checkValue(String value) throws FilterException {}
  
  /**
   * @return glb
   */
  public String getId(){
    return "glb";
  }
  
  /**
   * @return <glb>
   */
  public String toString(){
    return "<" + getId() + ">";
  }
  
  public boolean equals(Object obj){
    // Equality is by identity, so only this exact instance counts as the global scope.
    return obj == this;
  }
  
  private static final long serialVersionUID = -2106507639836870630L;

}
