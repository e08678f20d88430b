/*
 * Declares a group of XML fragments, listed as a raw Map or fetched by name as single fragments or
 * as lists.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IXmlFragGroup {
	public Map getItems();
	public IXmlFrag getFragByName(String name);
	public IXmlFragList getFragListByName(String name);
}
