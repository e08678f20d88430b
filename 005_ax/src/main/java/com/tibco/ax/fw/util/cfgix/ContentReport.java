/*
 * Bundles a package's content type string, a version map and its ObjectIX components, set once by
 * the package-internal constructor and read through getters.
 */
package com.tibco.ax.fw.util.cfgix;

import java.util.Map;

public class ContentReport {
	private String mType;

	private Map mVersions;

	private ObjectIX[] mObjix;

	ContentReport(String type, Map versions, ObjectIX[] obs) {
		this.mType = type;
		this.mVersions = versions;
		this.mObjix = obs;
	}

	public String getType() {
		return mType;
	}

	public Map getVersionMap() {
		return mVersions;
	}

	public ObjectIX[] getComponents() {
		return mObjix;
	}
}
