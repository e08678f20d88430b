package com.tibco.ax.fw.util.ipfilter;

import java.io.Serializable;
import java.net.InetAddress;

/**
 * Interface for filter entries.  Each entry is a single filter expression, scope and QOS specification
 * @see com.tibco.ax.fw.util.ipfilter.FilterException
 * @see com.tibco.ax.fw.util.ipfilter.FilterScope
 * @see com.tibco.ax.fw.util.ipfilter.FilterQOS
 */

public interface IFilterEntry extends Serializable {
  
  /**
   * Gets the filter value
   * @return A String containing a formatted IP address
   */
  String getValue();
  
  /**
   * Gets the comment applying to the entry
   * @return A string containing a short description of the entry
   */
  String getComment();
  
  /**
   * Sets the value for the address part of the filter, ie. the IP address
   * @param value The address expression to match.  Four formats accepted:
   * <br>-full:&nbsp;&nbsp;&nbsp;aaa.bbb.ccc.ddd
   * <br>-partial:&nbsp;&nbsp;aaa.bbb.ccc
   * <br>-wildcard:&nbsp;&nbsp;aaa.bbb.*.*
   * <br>-range:&nbsp;&nbsp;aaa.bbb.ccc-ddd.eee-fff
   * <br>Incomplete addresses are padded with wildcards
   * @throws FilterException
   */
  void setValue(String value) throws FilterException;
  
  /**
   * Sets a comment about the filter
   * @param comment
   */
  void setComment(String comment) throws FilterException;
  
  /**
   * Tests whether this filter is enabled or not.
   * @return true if the filter is enabled
   */
  boolean isEnabled();
  
  /**
   * Sets the filter to be enabled or not
   * @param b Whether the filter is enabled
   */
  void setEnabled(boolean b) throws FilterException;
  
  /**
   * Sets whether the filter will pass if it matches
   * @param pass true if the address will pass
   */
  void setPass(boolean pass);
  
  /**
   * Gets whether the filter will pass if the filter matches
   * @return true if the filter passes it matches
   */
  boolean isPass();
  
  /**
   * Sets the scope of this filter
   * @param scope the filter scope
   * @throws FilterException
   */
  void setScope(FilterScope scope) throws FilterException;
  
  /**
   * Gets the scope of this filter
   * @return the current filter scope
   */
  FilterScope getScope();
  
  /**
   * Sets the QOS requested by this filter
   * @param qos the desired QOS
   * @throws FilterException
   */
  void setQoS(FilterQOS qos) throws FilterException;
  
  /**
   * Gets the QOS asked for by this filter
   * @return the QOS for this filter
   */
  FilterQOS getQoS();
  
  /**
   * Tests whether the filter is triggered by the parameters given.  Note that a value match requires:
   * <br>-a match between the filter and the address (i.e. matching all wildcards and partial values), AND
   * <br>-a match between the scope of the filter and the scope given as parameter
   * <br>-if either QOS matches ANY, OR a equals parameter fOoS, 
   * @param address The address to check
   * @param scope The scope for the operation being filtered.  Global indicates any operation
   * @param QoS The QOS of the operation being filtered
   * @return true if both the scope, QOS and expression match the parameters
   * @throws FilterException
   */
  boolean match(InetAddress address, FilterScope scope, FilterQOS QoS) throws FilterException;
  
}
