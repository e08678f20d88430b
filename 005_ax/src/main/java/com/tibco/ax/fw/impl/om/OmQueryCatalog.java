/*
 * Keeps the store's query definitions as a catalog of OmQueryInfo items keyed by alias. Adding,
 * lookup and removal are passed to OmItemCatalog, and the results are cast to IQueryInfo.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IQueryCatalog;
import com.tibco.ax.fw.cfg.common.IQueryInfo;
import com.tibco.ax.fw.store.SOStore;

import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

public class OmQueryCatalog extends OmItemCatalog implements IQueryCatalog {
  public static final String CID = "QueryCatalog";

  /**
   * Constructor
   * 
   * @param store
   */
  public OmQueryCatalog(SOStore store) {
    super(store, OmQueryInfo.getGlobalMoniker());
  }

  @Override
  public IQueryInfo addQuery(String alias) {
    return (IQueryInfo) addItem(alias);
  }

  @Override
  public IQueryInfo getQueryByID(String alias){
	 return (IQueryInfo)getItemByName(alias);
  }
  
  @Override
  public void removeQueryByID(String alias){
	  // A null alias is ignored. An alias with no matching query gives a null query, which
	  // removeQuery also ignores.
	  if(alias != null)
		removeQuery(getQueryByID(alias));
  }
  
  @Override
  public void removeQuery(IQueryInfo query){
	  if((query != null)){
		  lockForDelete(query);
	  }
  }
 
  @Override
  public Map getQueries(){
	  // Callers get a read-only view of the catalog's map.
	  return UnmodifiableMap.decorate(getAll());
  }
}
