package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.opns.IOperationStore;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writes an interface from an operation store to files or streams.
 * 
 */
public interface IInterfaceWriter
{
    
	/**
	 * Every overload takes path in addition to the destination, including the stream overload.
	 */
	void write(IOperationStore os, String ifName, String path, URL destFile);
	
	void write(IOperationStore os, String ifName, String path, File destFile);
	
	void write(IOperationStore os, String ifName, String path, OutputStream out);
}
