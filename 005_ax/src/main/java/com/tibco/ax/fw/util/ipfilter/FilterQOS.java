package com.tibco.ax.fw.util.ipfilter;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumeration for filter QOS
 */

public class FilterQOS implements Serializable {

  //  Values of FilterQOS
  private static Map<String, FilterQOS> vals = new HashMap<String, FilterQOS>();
  /**
   * These constants must stay below the declaration of vals. Static initialisers run in textual
   * order, and the constructor registers each instance in that map.
   */
  public static final FilterQOS ANY = new FilterQOS("any");
  public static final FilterQOS ONLY_SECURE = new FilterQOS("sec");
  public static final FilterQOS ONLY_PLAIN = new FilterQOS("plain");
  
  // Instance data
  private String id;
  
  /**
   * Package-private constructor; registers the instance under its id.
   */
  FilterQOS(String qosId){
    this.id = qosId;
    // A later instance with the same id replaces the earlier one in the lookup map.
    vals.put(qosId, this);
  }
  
  /**
   * Returns <tt>&lt;id&gt;</tt>, where <tt>id</tt> is the value of the id field.
   * @return A String representation of the QOS instance
   */
  public String toString(){
    return "<" + getId() + ">";
  }
  
  /**
   * Gets the QOS identifier
   * @return the QOS idenifier
   */
  public String getId(){
	  return id;
  }
  
  /**
   * Using the Java serialization protocol, readResolve ensures that any time a deserialization of a FilterQOS
   * object is triggered, the appropriate instance, and not a copy, is returned
   */
  private Object readResolve() throws ObjectStreamException{
    // This returns the registered constant for the id, or null if no constant uses that id.
    return vals.get(id);
  }
  
  private static final long serialVersionUID = 9131547442117736813L;
}
