package com.tibco.ax.fw.util;

import java.util.Properties;

public class SystemPropertyUtil {

	/**
	 * Get a property from the system properties as a string
	 * 
	 * @param propName
	 *  the name of the property
	 * @return the value of the property
	 */
	public static String getPropertyAsString(String propName) {
		return System.getProperty(propName);
	}
	
    /**
     * Retrieves a property from the array of system properties, returning a default value if the property
     * is not defined
     *
     * @param propName the name of the property
     * @param defaultValue the value to return if the property is not defined
     * @return the value of propName, or defaultValue if the property is not defined
     */
	public static String getPropertyAsString(String propName, String defaultValue) {
		return System.getProperty(propName, defaultValue);
	}
	

    /**
     * Retrieves a property from the array of system properties, and casts it as an int
     *
     * @param propName the name of the property
     * @param defaultValue the default value of the property, if it isn't already set
     * @return the value of the property as an integer
     */
	public static int getPropertyAsInteger(String propName, int defaultValue) {
		String  s      = System.getProperty(propName);
		int     result = defaultValue;
		 // An empty value is treated like an unset one and yields the default without a warning.
		 if (s != null && s.length() > 0) {
            try {
                // An unparsable value prints a warning to stderr and falls back to the default.
                result = Integer.parseInt(s);
           } catch (NumberFormatException e) {
	            System.err.println("WARNING: property \'" + propName + "\' value \'" + s + "\' should be integer, using \'" + defaultValue + "\' instead");
			}
		}
		return result;
    }

    /**
     * Retrieves a property from the array of system properties, accepting only non-negative integers,
     * and returns the default if it is retrieved as a negative integer
     *
     * @param propName the name of the property
     * @param defaultValue the default value of the property, if it isn't already set
     * @return the value of the property as an integer
     */
	public static int getPropertyAsPositiveInteger(String propName, int defaultValue) {
		 int     result = getPropertyAsInteger(propName, defaultValue);
		 if (result < 0) {
			 result = defaultValue;
		 }
		 return result;
	 }


    /**
     * Retrieves a property from the array of system properties, and casts it as a boolean
     *
     * @param propName the name of the property
     * @param defaultValue the default value of the property, if it isn't already set
     * @return the value of the property as a boolean
     */
	public static boolean getPropertyAsBoolean(String propName, boolean defaultValue) {
		// Only "true", in any case, gives true. A set property with any other text gives false,
		// whatever the default.
		return new Boolean(System.getProperty(propName, (defaultValue) ? "true" : "false")).booleanValue();
	}
	
	/**
     * Reads properties as name-value pairs from command line arguments.
     * The name part starts with '-' followed by name, followed by
     * string value, which makes property name and string value.
     * 
     * @param args the command line arguments, usually from main(String[] args)
     * @return
     *  properties
     */
    public static Properties readFromArgs(String[] args) {
		Properties p = new Properties();
		try {
			for(int i = 0; i < args.length; i++) {
				String  n = args[i].trim();
				if (n.length() > 1 && n.charAt(0) == '-') {
					String s = n.substring(1);
					// A trailing name with no value throws here. The exception ends parsing and
					// the pairs read so far are still returned. Null args likewise give empty
					// properties.
					p.setProperty(s, args[++i].trim());
				}
			}
		} catch(Exception e) {
		}
		return p;
	}
}
