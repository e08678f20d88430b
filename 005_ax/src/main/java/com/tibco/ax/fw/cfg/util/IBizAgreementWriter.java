package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;

import java.io.File;
import java.io.OutputStream;
import java.net.URL;

/**
 * Writer that writes biz agreements from configuration to various destinations.
 */
public interface IBizAgreementWriter
{
	/**
	 * bizAgId selects the agreement in ps to write. The overloads differ only in destination.
	 */
	void write( IPProfileStore ps, String bizAgId, URL destination );

	void write( IPProfileStore ps, String bizAgId, File destination );

	void write( IPProfileStore ps, String bizAgId, OutputStream destination );
}
