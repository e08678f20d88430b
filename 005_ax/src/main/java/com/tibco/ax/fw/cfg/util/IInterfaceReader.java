package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.opns.IPluginInfo;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Reader that can read a named interface from various sources and write it to configuration.
 * 
 */
public interface IInterfaceReader
{
	/**
	 * Returns nothing: per the type comment, what is read is written into configuration instead.
	 */
	void read(IPluginInfo pluginInfo, String interfaceName, File file);
	
	void read(IPluginInfo pluginInfo, String interfaceName, URL url);
	
	void read(IPluginInfo pluginInfo, String interfaceName, InputStream in);
}
