package com.tibco.ax.fw.util;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * When a task performs a heartbeat, particular information should be dumped into
 * the heartbeat_table to describe what the task does. This class wraps an enum
 * which can be searched for certain keys as well as provides helper methods to
 * store values for those keys in a single string value.
 * 
 */
public class HeartbeatTaskInfo {

	/** The key/value delimiter. */
	private static final String KEYVAL_DELIM = "$$$";
	
	/** The entry delimiter. */
	private static final String ENTRY_DELIM = "###";
	
	/** The enum for different keys. */
	public static enum Key {
		
		/**
		 * These strings are the persisted form. Renaming one stops fromString from recognising
		 * rows that were already stored.
		 */
		CLI_PORT("CLI_PORT"),
		HOST("HOST"),
		SECURE_PORT("SECURE_PORT"),
		PLAIN_PORT("PLAIN_PORT"),
		ANONYMOUS("ANONYMOUS"),
		HEARTBEAT_INTERVAL("HEARTBEAT_INTERVAL"),
		DESCRIPTION("DESCRIPTION"),
		MONITORING_INFO("MONITORING_INFO"),
		;
		
		private String key;
		
		private Key(String keyVal)
		{
			this.key = keyVal;
		}
		
		public String getKeyVal()
		{
			return this.key;
		}
		
		/**
		 * Returns null for a null or unknown string.
		 */
		public static Key getKeyByString(String val)
		{
			for(Key key : Key.values())
			{
				if (StringUtils.equals(key.getKeyVal(), val))
				{
					return key;
				}
			}
			return null;
		}
	}
	
	/** map containing the the entries. */
	private Map<Key, String> entries = new HashMap<Key, String>();
	
	/**
	 * Stores a value for the given key.
	 *
	 * @param key the key
	 * @param value the value
	 */
	public void put(Key key, String value)
	{
		// A null value is allowed. toString writes it as an empty value.
		entries.put(key, value);
	}
	
	/**
	 * Gets the value stored for the given key.
	 *
	 * @param key the key
	 * @return the string
	 */
	public String get(Key key)
	{
		return entries.get(key);
	}
	
	@Override
    /**
     * Create a String representation of the keys/values.
     *
     * @return the string
     */
    public String toString()
	{
		// Entries follow HashMap order, not enum order, and each entry ends with ENTRY_DELIM, e.g.
		// "HOST$$$h1###CLI_PORT$$$5###". An empty map gives "".
		String s = new String();
		for(Key key : entries.keySet())
		{
			String val = entries.get(key);
			String keyval = key.getKeyVal();
			// A value containing "$$$" or "###" is split at that point when read back.
			s += keyval + HeartbeatTaskInfo.KEYVAL_DELIM + (val != null ? val : "");
			s += HeartbeatTaskInfo.ENTRY_DELIM;
		}
		return s;
	}
	
	/**
	 * Instantiate a new object from a string.
	 *
	 * @param text the text
	 * @return the heartbeat task info
	 */
	public static HeartbeatTaskInfo fromString(String text)
	{
		HeartbeatTaskInfo info = new HeartbeatTaskInfo();
	    // Null text gives null, so the loop is skipped and an empty object is returned.
	    String[] splits = StringUtils.splitByWholeSeparator(text, HeartbeatTaskInfo.ENTRY_DELIM);
	    for(int i=0; splits != null && i < splits.length; i++)
	    {
	    	String keyval = splits[i];
	    	String[] keyvalpair = StringUtils.splitByWholeSeparator(keyval, HeartbeatTaskInfo.KEYVAL_DELIM);
	    	String key = keyvalpair != null && keyvalpair.length > 0 ? keyvalpair[0] : null;
	    	// Trailing delimiters produce no empty token, so "HOST$$$" reads back as HOST with a
	    	// null value. Text after a second "$$$" is dropped.
	    	String val = keyvalpair != null && keyvalpair.length > 1 ? keyvalpair[1] : null;
	    	
	    	HeartbeatTaskInfo.Key enumKey = HeartbeatTaskInfo.Key.getKeyByString(key);
	    	// Unknown keys are skipped silently.
	    	if (enumKey != null)
	    	{
	    		info.put(enumKey, val);
	    	}
	    	
	    }
		return info;
	}
}
