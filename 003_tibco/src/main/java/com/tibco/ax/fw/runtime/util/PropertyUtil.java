package com.tibco.ax.fw.runtime.util;

import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.cfg.systems.IServerProperties;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;

import java.io.File;

/**
 * Utility class for getting runtime properties.
 */
public class PropertyUtil {
	
	/**
	 * Relative to the process working directory.
	 */
	private static final String DEF_TEMP_DIR = "./tmp";

    public static final String BC_PROP_INSITU_ENABLED = "bc.ediint.insituEnabled";
    
    public static final String BC_PROP_DIGESTALG_ENABLED = "bc.ediint.digestAlgorithmEnabled";
    
    private static final String EDIINT_STREAM_TO_DISK = "bc.ediint.streamSize";

    /**
     * Default for bc.ediint.streamSize when it is missing or not a valid long.
     */
    private static final long DEF_THRESHOLD =5000000;
    /**
     * Retrieves the specified BC property from the repository. If the
     * property is not found, it returns null.
     * 
     * @param key - Property to get.
     * @return The property value as a <code>String</code>. 
     */
	public static String sGetBCPropertyAsString(String key) {
		String value = null;
		// Any property type is converted with toString.
		Object property = getBCProperty(key);
		if (property != null) {
			value = property.toString();
		}
		return value;
	}

	/**
     * Retrieves the specified BC property from the repository. If the
     * property is not found, it returns the given <code>defValue</code>.
	 * 
	 * @param key - Property to get.
	 * @param defValue - Default value to return if the property is not found
	 * in the repository.
	 * @return The property value as a <code>String</code>. 
	 */
	public static String sGetBCPropertyAsString(String key,String defValue) {
		String value = null;
		value = sGetBCPropertyAsString(key);
		if (value == null) {
			value = defValue;
		}
		return value;
	}
	
    /**
     * Retrieves the specified BC property from the repository. If the
     * property is not found, it returns the given <code>defaultValue</code>.
	 * 
	 * @param key - Property to get.
	 * @param defaultValue - Default value to return if the property is not found
	 * in the repository.
	 * @return The property value as a <code>boolean</code>. 
	 */
    public static boolean sGetBCPropertyAsBoolean(String key, boolean defaultValue) {
        boolean bval = defaultValue;
        Object property = getBCProperty(key);
        if (property != null) {
            if (property instanceof Boolean) {
            	bval = ((Boolean) property).booleanValue();
            }
            else {
                // Exact, case-sensitive match: "TRUE" or "yes" yields false even when defaultValue
                // is true.
                bval = property.toString().equals("true");
            }
        }
        return bval;
    }

    /**
     * Retrieves the specified BC property from the repository. If the
     * property is not found, it returns the given <code>defaultValue</code>.
	 * 
	 * @param key - Property to get.
	 * @param defaultValue Default value to return if the property is not found
	 * in the repository or if it is not convertible to an integer.
     * @return The property value as an <code>integer</code>. 
	 */
	public static int sGetBCPropertyAsInteger(String key, int defaultValue) {
		int ival = defaultValue;
		try {
	        Object property = getBCProperty(key);
	        if (property != null) {
	            if (property instanceof Integer) {
	            	ival = ((Integer) property).intValue();
	            }
	            else {
	            	// Unparsable text such as "12abc" falls back to the default because the
	            	// exception is swallowed.
	            	ival = Integer.parseInt(property.toString());
	            }
	        }
		}
        catch (Exception e) { 
        	// Do nothing; ival already contains the default value.
        }
        return ival;
	}

    /**
     * Retrieves the specified BC property from the repository. If the
     * property is not found or the value is less than 0, it returns 
     * the given <code>defaultValue</code>.
	 * 
	 * @param key - Property to get.
	 * @param defaultValue - Default value to return if the property is not found
	 * in the repository.
     */
    public static int sGetBCPropertyAsPositiveInteger(String key, int defaultValue) {
        int result = sGetBCPropertyAsInteger(key, defaultValue);
        // Zero is accepted; only negative values, e.g. -1, fall back to the default.
        if (result < 0) {
        	result = defaultValue;
        }
        return result;
    }

	/**
     * Retrieves the specified BC property from the repository. If the
     * property is not found, it returns <code>defaultValue</code>.
	 * @param key - Property to get.
	 * @param defaultValue - Default value to return if the property is not found
	 * in the repository.
	 * @return The property value as a <code>long</code>. 
	 */
	public static long sGetBCPropertyAsLong(String key, long defaultValue) {
		long lval = defaultValue;
		try {
	        Object property = getBCProperty(key);
	        if (property != null) {
	            if (property instanceof Long) {
	            	lval = ((Long) property).longValue();
	            }
	            else {
	            	// Non-Long values are parsed from text, so an Integer 5 becomes 5L.
	            	lval = Long.parseLong(property.toString());
	            }
	        }
		}
        catch (Exception e) {
        	// Do nothing; lval contains the default value.
        }
        return lval;
	}

	/** 
	 * Retrieves the temp directory of this server.
	 */
	public static String sGetBCSharedTempDir() {
		// retrieve the temp directory of this server
		String value = "";
		// If the lookup throws before the fallback, the empty string is returned.
		try {
			RuntimeBootstrap runtime = RuntimeBootstrap.sGetInstance();
			if (runtime != null) {
				value = runtime.getSharedDir();
			}
			// A missing or empty shared directory falls back to ./tmp, which is created if absent;
			// a failed mkdirs is ignored.
			if ((value == null) || (value.length() <= 0)) {
				value = DEF_TEMP_DIR;
				File f = new File(value);
				if (f.exists() == false) {
					f.mkdirs();
				}
			}
		}
		catch (Exception e) { 
		}
		
		return value;
	}
	
	/**
	 * Retrieves the value of the in-situ enabled property
	 * @return true if in-situ is enabled
	 */
    public static boolean sGetBCInsituEnabled() {
        boolean bval = false;//default to false
        // Enabling in-situ only if the property is "true"
        bval = sGetBCPropertyAsBoolean(BC_PROP_INSITU_ENABLED, false);
        return bval;
    }
    
    /**
     * Retrieves the value of the digest algorithm enabled property
     * @return true if the digest algorithm is enabled
     */
    public static boolean sGetDigestAlgEnabled() {
        boolean bval = false;//default to false
        // Enabling digest algorithm only if the property is "true"
        bval = sGetBCPropertyAsBoolean(BC_PROP_DIGESTALG_ENABLED, false);
        return bval;
    }
    
    public static long sGetEDIINTStreamSize() {
    	long lval = DEF_THRESHOLD;
    	lval=sGetBCPropertyAsLong(EDIINT_STREAM_TO_DISK,DEF_THRESHOLD);
    	return lval;
    }
	
	/**
	 * Retrieves the Object property specified by the <code>key</code>
	 * @param key
	 */
    protected static Object getBCProperty(String key) {
    	// Any missing link or exception in the chain yields null, so callers cannot tell an absent
    	// property from an unreachable repository.
    	Object value = null;
    	try {
            IRepository repo = null;
	        RuntimeBootstrap runtime = RuntimeBootstrap.sGetInstance();
	        if (runtime != null) {
	            repo = runtime.getConfigHandle(); 
	            if (repo !=null) {
	                IServerInfo server = repo.getSystemStore().getServerInfo();
	                if (server !=null) {
	                    IServerProperties serverProps = server.getBcProperties();
	                    if (serverProps != null) {
	                        value = serverProps.getPropertyValue(key);
	                    }
	                }
	            }
	        }
    	} catch (Exception ex) {
    	}
    	return value;
    }
}
