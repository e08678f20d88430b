package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;

import java.util.Map;

/**
 * ISupplyCCodeCatalog
 * 
 * This interface is implemented by those catalogs that 
 * contain information about supply chain contexts 
 * for this partner.
 * 
 * 
 * This interface extends IItemCatalog; thus, it has the same
 * properties as IItemCatalog.
 */
public interface ISupplyCCodeCatalog extends IItemCatalog {
  
/** 
 * Return a map containing all the supply chain contexts,
 * keyed by alias name, and with values of type
 * ISupplyCCode.
 * @return Map of supply chain contexts
 *
 */
public Map getSupplyChainCodes();

/**
 * Get a particular supply chain context by name
 * @param name
 * @return supply chain context (or null if none exists)
 */
public ISupplyCCode getSupplyChainCodeByName(String name);

/**
 * Add a supply chain context by a given name
 * @param name
 * @return
 */
public ISupplyCCode addSupplyChainCode(String name);

/**
 * Remove a supply chain code from this catalog.
 * @param code
 */
public void removeSupplyChainCode(ISupplyCCode code);

/**
 * Remove a supply chain code by name from this catalog.
 * @param name
 */
public void removeSupplyChainCodeByName(String name);

}
