package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.systems.ISystemStore;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writer that writes entire system configuration data to various destinations.
 *  
 */
public interface ISystemWriter
{
	/**
	 * No id is taken, because the whole system store is written.
	 */
	void write(ISystemStore ss, URL destination);

	void write(ISystemStore ss, File destination);

	void write(ISystemStore ss, OutputStream destination);
}
