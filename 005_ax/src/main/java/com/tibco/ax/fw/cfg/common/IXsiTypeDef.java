/*
 * Declares a named XSI type definition with its property definitions as a raw Map and as a typed
 * self service map, lookup by name, and an IXsiTypeListDef.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IXsiTypeDef {
	public String getName();
	public Map getProperties();
	public Map<String, IPropertyDefinition> getSelfServicableProperties();
	public IPropertyDefinition getPropertyByName(String name);
	public IXsiTypeListDef getList();
}
