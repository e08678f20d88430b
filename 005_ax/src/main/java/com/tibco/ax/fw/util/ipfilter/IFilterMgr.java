package com.tibco.ax.fw.util.ipfilter;

import java.net.InetAddress;
import java.util.List;

/**
 * Interface for managing filtering objects.
 */

public interface IFilterMgr {
  
  /**
   * Addes a new filter using the filter and comment provided.  The filter will be enabled.
   * The new filter will have global scope, any QOS, and will pass a match.
   * @param addrExp The address to be filtered in the format aaa.bbb.ccc.ddd.  Wildcard and 
   * range matchs (*,-) are accepted
   * @return The new filter entry
   * @throws FilterException
   */
  IFilterEntry addFilterEntry(String addrExp, String comment) throws FilterException;
  
  /**
   * Addes a filter using provided parameters.  The new filter will have global scope, any QOS,
   * and will pass a match.
   * @param addrExp The address to be filtered in the format aaa.bbb.ccc.ddd.  Wildcard and 
   * range matchs (*,-) are accepted
   * @param comment A comment to associate with the filter
   * @param enabled Whether to enable the filter or not
   * @return The new filter entry
   * @throws FilterException
   */
  public IFilterEntry addFilterEntry(String addrExp, String comment, boolean enabled)
  	throws FilterException;
  
  /**
   * Addes a filter using provided parameters.  The new filter will have global scope,
   * and a qos of any.
   * @param addrExp The address to be filtered in the format aaa.bbb.ccc.ddd.  Wildcard and 
   * range matchs (*,-) are accepted
   * @param comment A comment to associate with the filter
   * @param enabled Whether to enable the filter or not
   * @param pass If the filter matches, whether the filter lets the address pass
   * @return The new filter entry
   * @throws FilterException
   */
  public IFilterEntry addFilterEntry(String addrExp, String comment, boolean enabled,
      boolean pass) throws FilterException;
  
  /**
   * Addes a filter using provided parameters.  The new filter will have global scope.
   * @param addrExp The address to be filtered in the format aaa.bbb.ccc.ddd.  Wildcard and 
   * range matchs (*,-) are accepted
   * @param comment A comment to associate with the filter
   * @param enabled Whether to enable the filter or not
   * @param pass If the filter matches, whether the filter lets the address pass
   * @param scope The scope of the filter entry
   * @param qos The qos of the filter entry
   * @return The new filter entry
   * @throws FilterException
   */
  public IFilterEntry addFilterEntry(String addrExp, String comment, boolean enabled,
      boolean pass, FilterScope scope, FilterQOS qos) throws FilterException;
  
  /**
   * Gets a filter expression from its scope and value
   * @param scope THe scope of the filter
   * @param value The expression to filter
   * @return A matching filter, or null
   * @throws FilterException
   */
  IFilterEntry getFilter(FilterScope scope, String value) throws FilterException;
  
  /**
   * Gets all the filters which apply to a combination of scope and QOS
   * @param scope The scope of the filters
   * @param qos The QOS of the filters
   * @return A list of filter entries matching the scope and QOS provided
   * @throws FilterException
   */
  public List<IFilterEntry> getFilter(FilterScope scope, FilterQOS qos) throws FilterException;
  
  /**
   * Gets a List containing all the filters defined
   * @return A list IFilterEntry instances
   */
  public List<IFilterEntry> getFilters();
  
  /**
   * Removes a filter from the list
   * @param filter
   * @throws FilterException
   */
  void removeFilterEntry(IFilterEntry filter) throws FilterException;
  
  /**
   * Removes a filter expression, based on the scope and value provided
   * @param scope The scope of the filter
   * @param addressExp The expression to remove
   * @return The filter entry removed
   * @throws FilterException
   */
  IFilterEntry removeFilterEntry(FilterScope scope, String addressExp) throws FilterException;
  
  /**
   * Removes all entries currently held by this manager
   * @throws FilterException
   */
  public int removeAll() throws FilterException;
  
  /**
   * Tests whether the given address triggers any filter entries with 
   * the Global scope AND Any QOS.
   * @param address The address to test
   * @throws FilterException
   */
  void test(InetAddress address) throws FilterException;
  
  /**
   * Tests whether the given address triggers any filter entries with the
   * scope given and Any QOS.
   * 
   * @param address The address to test
   * @param scope The scope for the address
   * @throws FilterException
   */
  void test(InetAddress address, FilterScope scope) throws FilterException;
  
  /**
   * Tests whether the given address triggers any filter entries with the
   * scope and QOS given.
   * 
   * @param address The address to test
   * @param scope The scope of the operation, or the TP for which the call is
   * being made
   * @param qos The QOS of the operation
   * @throws FilterException
   */
  void test(InetAddress address, FilterScope scope, FilterQOS qos) throws FilterException;
  
  /**
   * Tests if the filter manager is enabled
   * @return true if the filter mgr is enabled
   */
  boolean isEnabled();
  
  /**
   * Sets the filter manager enableed status
   * @param b Whether the filter mgr is enabled
   */
  void setEnabled(boolean b);
  
  /**
   * Gets the default behavior if there are no filter entries, or if none of the filter entries match
   * @return True if the filter passes addresses when no match is found
   */
  boolean isDefaultPass();
  
  /**
   * Sets the default behaviour if there are no filter entries, or none of the filter entries match
   * @param b True if the filter manager is to pass address if no match is found
   */
  void setDefaultPass(boolean b);
  
  /**
   * Saves the filtering entries to persistent storage
   * @throws FilterException
   */
  public void save() throws FilterException;
  
}
