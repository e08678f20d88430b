/*
 * Declares a catalog of IQueryInfo entries that are added from a class definition string, found or
 * removed by id or by instance, and listed as a raw Map.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IQueryCatalog  extends IItemCatalog {
	public IQueryInfo addQuery(String classDef);
	
	public IQueryInfo getQueryByID(String id);
	
	public void removeQueryByID(String id);
	
	public void removeQuery(IQueryInfo mi);
	
	public Map getQueries();
}
