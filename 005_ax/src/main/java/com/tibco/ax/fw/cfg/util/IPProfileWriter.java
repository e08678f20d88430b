package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writer that writes pprofile record descriptions from configuration to various destinations.
 */
public interface IPProfileWriter
{
	/**
	 * pprofName selects the profile in ps to write. The overloads differ only in destination.
	 */
	void write( IPProfileStore ps, String pprofName, URL destination );

	void write( IPProfileStore ps, String pprofName, File destination );

	void write( IPProfileStore ps, String pprofName, OutputStream destination );
}
