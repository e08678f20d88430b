package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.opns.IOperationStore;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writer that writes a protocol grammar from an operation store to various destinations.
 *  
 */
public interface IGrammarWriter
{
	/**
	 * ifName names the interface in os whose grammar is written. The overloads differ only in
	 * destination.
	 */
	void write(IOperationStore os, String ifName, URL destination);

	void write(IOperationStore os, String ifName, File destination);

	void write(IOperationStore os, String ifName, OutputStream destination);
}
