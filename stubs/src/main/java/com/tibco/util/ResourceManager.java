// Stand-in for the maker's utility library resource strings (com.tibco.util.ResourceManager): looks keys up in the bundles added to it.
package com.tibco.util;

import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

public class ResourceManager {

	public static final ResourceManager manager = new ResourceManager();

	private final List<ResourceBundle> mBundles = new CopyOnWriteArrayList<ResourceBundle>();

	/** The string of the first bundle that has the key; the key itself when none has it. */
	public String getString(String key) {
		for (ResourceBundle b : mBundles) {
			try {
				return b.getString(key);
			}
			catch (MissingResourceException e) {
				// try the next bundle
			}
		}
		return key;
	}
}
