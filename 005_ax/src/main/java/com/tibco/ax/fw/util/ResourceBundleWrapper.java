package com.tibco.ax.fw.util;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

/**
 * Display bundle of one protocol ("BC" for the local one) as UACLogCache serves it. Missing keys
 * give null rather than an exception. A key may carry a value map under
 * "&lt;key&gt;.valueMap", written as "value=label|value=label"; an empty map hides the value.
 */
public class ResourceBundleWrapper {

	public static final String VALUE_MAP_SUFFIX = ".valueMap";

	private static final String ENTRY_SEP = "|";

	private static final char PAIR_SEP = '=';

	private ResourceBundle mBundle;

	private String mName;

	public ResourceBundleWrapper(ResourceBundle bundle, String name) {
		mBundle = bundle;
		mName = name;
	}

	public String getName() {
		return mName;
	}

	public boolean containsKey(String key) {
		if (key == null) {
			return false;
		}
		Enumeration<String> keys = mBundle.getKeys();
		while (keys.hasMoreElements()) {
			if (key.equals(keys.nextElement())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the text of the key, or null when the bundle lacks it
	 */
	public String getString(String key) {
		if (key == null) {
			return null;
		}
		try {
			return mBundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * @return the value map of the key, or null when it has none
	 */
	public ValueMapper getMappedValue(String key) {
		String s = key == null ? null : getString(key + VALUE_MAP_SUFFIX);
		if (s == null) {
			return null;
		}
		ValueMapper m = new ValueMapper();
		for (String entry : StringUtils.split(s, ENTRY_SEP)) {
			int i = entry.indexOf(PAIR_SEP);
			if (i > 0) {
				m.put(entry.substring(0, i).trim(), entry.substring(i + 1).trim());
			}
		}
		return m;
	}

	/**
	 * Stored values to their display labels, in the order the bundle lists them.
	 */
	public static class ValueMapper extends LinkedHashMap<String, String> {
		private static final long serialVersionUID = 1L;
	}
}
