package com.tibco.ax.fw.cfg.util;

import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * Reader that can read biz agreements from various sources and write them to configuration.
 */
public interface IBizAgreementReader
{
	/**
	 * The URL overload returns a raw Map, while the File and InputStream overloads each return a
	 * single agreement.
	 */
	Map read( IPProfileStore ps, URL source );

	IBizAgreement read( IPProfileStore ps, File source );

	IBizAgreement read( IPProfileStore ps, InputStream source );
}
