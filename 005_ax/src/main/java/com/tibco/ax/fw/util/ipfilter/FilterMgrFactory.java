package com.tibco.ax.fw.util.ipfilter;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.ipfilter.impl.FilterMgr;

/**
 * Factory class for filter manager instances.
 * @see com.tibco.ax.fw.util.ipfilter.IFilterMgr
 */

public class FilterMgrFactory {
  
  /**
   * Gets a filter manager object set up with the given framework repository.
   * @param repo The framework IRepository object
   * @param trace The trace object
   * @return A IFilterMgr object set up with the filtering repository
   * @throws FilterException
   * @see com.tibco.ax.fw.util.ipfilter.IFilterMgr
   * @see IRepository
   */
  public static IFilterMgr getFilterMgr(IRepository repo, BCTrace trace) throws FilterException{
    // Every call builds a new FilterMgr over the given repository and trace. Nothing is cached
    // here, so separate calls return separate managers.
    return new FilterMgr(repo, trace);
  }
  
}
