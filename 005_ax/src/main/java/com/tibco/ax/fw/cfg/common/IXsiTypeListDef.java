/*
 * Contract exposing a name, a raw Map, and definition lookup by name.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IXsiTypeListDef {
	public String getName();
	public Map getXsis();
	public IXsiTypeDef getDefinitionByName(String name);
}
