/*
 * Metadata that exposes transport definitions as a raw map and by name.
 */
package com.tibco.ax.fw.cfg.common;

import java.util.Map;

public interface IActivitiesMeta
		extends IXsiTypeDef {

	public Map getTransports();

	public ITransportDefMeta getTransportByName(String id);

}
