package com.tibco.ax.fw.xml5;

import com.tibco.xml.schema.helpers.SmNamespaceProviderLocationSifted;

import java.util.HashMap;

/**
 * <b>SchemaSieve</b> is a <code>LocationSieve</code> that is custom to
 * schema re-writing.
 */
public class SchemaSieve
	implements SmNamespaceProviderLocationSifted.LocationSieve {

	/** Any hint we have is treated as ok */
	private final String HINT_OK = "ok";
	private HashMap mLocs = new HashMap();

	/**
	 * @see com.tibco.xml.schema.helpers.SmNamespaceProviderLocationSifted.LocationSieve#locationIsRelevant(String)
	 */
	public boolean locationIsRelevant(String location) {
		String hint = (String) mLocs.get(location);
		return HINT_OK.equals(hint);
	}

	public void addLocation(String loc) {
		mLocs.put(loc, HINT_OK);
	}

	public boolean removeLocation(String loc) {
		return (mLocs.remove(loc) != null) ? true : false;
	}

	public void emptyLocations() {
		mLocs.clear();
	}

	public void cleanup() {
		emptyLocations();
		mLocs = null;
	}
}
