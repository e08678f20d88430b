// Stand-in for the host's resource strings (com.tibco.util.ResourceManager): the host's string tables are not present, so a key stands for itself.
package com.tibco.util;

public class ResourceManager {

	public static final ResourceManager manager = new ResourceManager();

	public String getString(String key) {
		return key;
	}
}
