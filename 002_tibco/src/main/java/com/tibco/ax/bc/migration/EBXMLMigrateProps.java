package com.tibco.ax.bc.migration;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.impl.migv3.ICfgPropsHandler;
import com.tibco.ax.fw.impl.migv3.MigratorEx;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads the ebXML configuration file as "key: value" properties for migration.
 */
public class EBXMLMigrateProps implements ICfgPropsHandler
{

	/**
	 * @see com.tibco.ax.fw.impl.migv3.ICfgPropsHandler#getObsoleteProps()
	 */
	public Map getObsoleteProps() throws Exception
	{
		return (null);
	}

	/**
	 * @see com.tibco.ax.fw.impl.migv3.ICfgPropsHandler#getProperties()
	 */
	public Map getProperties() throws Exception
	{
		String cfgFile;

		// When MigratorEx.rncfg is null, this falls back to ebxml.cfg, resolved against the
		// working directory.
		if ( (cfgFile = MigratorEx.rncfg) == null)
			cfgFile = "ebxml.cfg";
  		
		File propertiesFile = new File(cfgFile);
		// A missing file yields null rather than an empty map.
		if(!propertiesFile.exists()){
			return null;
		}
		
		LineNumberReader lnrdr = new LineNumberReader(new FileReader(cfgFile));
		int pos = 0;
		
		HashMap m = new HashMap();
		String line;

		try
		{
			while((line = lnrdr.readLine()) != null)
			{
				//	Trim off leading and trailing spaces.
				line = line.trim();
				//	Skip blank lines.
				if (line.length() == 0)
					continue;

				//	Skip any comments.
				if (line.startsWith("# "))
					continue;

				//	Skip any comments.
				if (line.startsWith("##"))
					continue;

				//	Skip any comments.
				if (line.startsWith("#"))
					continue;

				//	Split on the first ':'; skip lines without a key or a value.
				if ((pos = line.indexOf(":")) <= 0 || pos >= (line.length() -1))
					continue;

				String key = line.substring(0,pos).trim();
				String value = line.substring(pos+1).trim();
				
				// A repeated key keeps the value from its last line.
				m.put(key, value);

			}
		}
		finally
		{
			// Runs even when readLine throws, so the reader is always closed once the loop starts.
			lnrdr.close();
		}
		return(m);
	}
	
	public void setProfileHandler(IPProfileStore handler) throws Exception {
		
	}


	/**
	 * @see com.tibco.ax.fw.impl.migv3.ICfgPropsHandler#getProps2TP()
	 */
	public Map getProps2TP() throws Exception {
		
		return null;
	}

	/**
	 * @see com.tibco.ax.fw.impl.migv3.ICfgPropsHandler#getProps2TPplugin()
	 */
	public Map getProps2TPplugin() throws Exception {
		
		return null;
	}

	/**
	 * @see com.tibco.ax.fw.impl.migv3.ICfgPropsHandler#getProps2TPpluginAsList()
	 */
	public Map getProps2TPpluginAsList() throws Exception {
		
		return null;
	}

}
