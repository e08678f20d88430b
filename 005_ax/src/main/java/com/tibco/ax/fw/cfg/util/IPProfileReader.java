package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;

/**
 * Reader that can read pprofile record descriptions from various sources and write them to configuration.
 */
public interface IPProfileReader
{
	/**
	 * Returns nothing; the record descriptions read go into ps.
	 */
	void read( IPProfileStore ps, File source );

	void read( IPProfileStore ps, URL source );

	void read( IPProfileStore ps, InputStream source );
}
