/*
 * Adapts the PGP configuration interface to PropertyUtil by forwarding each lookup, with its key
 * and any default, to the matching static sGetBC accessor and returning that result unchanged; it
 * holds no state of its own.
 */
package com.tibco.ax.fw.runtime.util.pgp;

import com.tibco.ax.fw.pgp.cfg.PGPProperties;
import com.tibco.ax.fw.runtime.util.PropertyUtil;

/**
 * @description <b>BCPGPSystemProperties</b> provides the implementation of
 *              {@link com.tibco.ax.fw.pgp.cfg.PGPProperties} backed by
 *              {@link PropertyUtil}
 * 
 */
public class BCPGPSystemProperties implements PGPProperties {

	public String getPropertyAsString(String key) {
		return PropertyUtil.sGetBCPropertyAsString(key);
	}

	public String getPropertyAsString(String key, String defVal) {
		return PropertyUtil.sGetBCPropertyAsString(key, defVal);
	}

	public boolean getPropertyAsBoolean(String key, boolean defaultValue) {
		return PropertyUtil.sGetBCPropertyAsBoolean(key, defaultValue);
	}

	public int getPropertyAsInteger(String key, int defaultValue) {
		return PropertyUtil.sGetBCPropertyAsInteger(key, defaultValue);
	}

	public long getPropertyAsLong(String key, long defaultValue) {
		return PropertyUtil.sGetBCPropertyAsLong(key, defaultValue);
	}

	/**
	 * Takes no key; the directory comes from PropertyUtil's shared temp setting.
	 */
	public String getSharedTempDir() {
		return PropertyUtil.sGetBCSharedTempDir();
	}
}
