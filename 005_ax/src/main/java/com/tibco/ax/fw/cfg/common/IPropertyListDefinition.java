/*
 * Declares a named set of property definitions, fetched one by name or as raw and typed maps
 * filtered by overridable and self service flags.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IPropertyListDefinition {
	public Map getProperties();
	public Map getOverridableProperties();
	public Map<String, IPropertyDefinition> getSelfServicableProperties();
	public IPropertyDefinition getPropertyByName(String name);
	public boolean hasOverridableProperties();
	public boolean hasSelfServicableProperties();
}
