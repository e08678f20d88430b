package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.opns.IOperationStore;

/**
 * Removes a protocol's plugin from configuration when a protocol is uninstalled.
 *  
 */
public interface IProtocolUninstaller
{
	/**
	 * Uninstalls a protocol plugin from the operation store.
	 * 
	 * @param os
	 *            the operation store containing the plugin
	 * @param pluginName
	 *            the name of the plugin to uninstall
	 */
	void uninstall(IOperationStore os, java.lang.String pluginName);
}
