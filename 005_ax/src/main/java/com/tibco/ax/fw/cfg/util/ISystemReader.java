package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.systems.ISystemStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Reader that can read configuration from various sources and write them to configuration.
 *  
 */
public interface ISystemReader
{
	/**
	 * Nothing is returned; what is read goes into ss.
	 */
	void read(ISystemStore ss, URL source);

	void read(ISystemStore ss, File source);

	void read(ISystemStore ss, InputStream source);
}
