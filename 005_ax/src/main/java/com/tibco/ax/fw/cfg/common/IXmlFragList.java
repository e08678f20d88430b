/*
 * Exposes fragments only as a raw Map, so key and value types are set by the implementing class.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IXmlFragList {
	public Map getFrags();
}
