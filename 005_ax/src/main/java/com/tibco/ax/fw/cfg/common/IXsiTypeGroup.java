/*
 * Declares a group of XSI type definitions, listed as a raw Map or found by name as single or list
 * definitions.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IXsiTypeGroup {
	public Map getItems();
	public IXsiTypeDef getXsiByName(String name);
	public IXsiTypeListDef getXsiListByName(String name);
}
