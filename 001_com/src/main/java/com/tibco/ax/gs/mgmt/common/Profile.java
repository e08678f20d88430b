package com.tibco.ax.gs.mgmt.common;

import java.util.Properties;

/**
 * A transport profile of one type for a gateway server: named string settings, such as
 * "gsGroup", that ProfileManager saves and loads.
 */
public class Profile {

	private Properties properties = new Properties();

	public Properties getProperties()
	{
		return properties;
	}

	public String getProperty( String name )
	{
		return properties.getProperty( name );
	}

	public void setProperty( String name, String value )
	{
		properties.setProperty( name, value );
	}
}
