/*
 * Only passes the parent handler on; all parsing behavior comes from XmlHandlerBase.
 */
package com.tibco.ax.fw.impl.xi.v3;

import com.tibco.ax.fw.xml5.XmlHandlerBase;

public class V3SchedulingInformation extends XmlHandlerBase {
	public V3SchedulingInformation(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}
}
