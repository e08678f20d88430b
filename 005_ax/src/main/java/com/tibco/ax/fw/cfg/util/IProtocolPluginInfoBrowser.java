package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.common.IXmlFragGroup;

/**
 * Used to retrieve ProtocolPluginInfo items.
 *  
 */
public interface IProtocolPluginInfoBrowser
{
	/**
	 * Returns the infos as an IXmlFragGroup, not as individually typed objects.
	 */
	IXmlFragGroup getPPluginInfos();
}
