/*
 * Declares a named XML fragment bound to an IXsiTypeDef, with values reachable as a raw Map, as
 * IPropertyValue wrappers, or as plain Objects by name.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IXmlFrag {
	public IXsiTypeDef getDefinition();
	public String getName();
	public Map getValues();
	public IPropertyValue getValueByName(String name);
	public Object getValue(String name);
	public void setValue(String name, Object value);
}
