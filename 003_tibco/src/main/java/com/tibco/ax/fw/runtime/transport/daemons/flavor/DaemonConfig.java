/*
 * Holds a daemon's listen port and address, its trace and IP filter manager, and resolves named
 * settings from two ConfigParam sources. Every lookup tries paramsfromIS first, then paramsfromGS,
 * so a key present in both takes its value from paramsfromIS; either source may be unset. The
 * typed getters fall back further to JVM system properties, while getParameterByName does not. The
 * two-argument forms substitute a default when the lookup yields null.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.runtime.transport.daemons.ConfigurationException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.ipfilter.IFilterMgr;

import java.net.InetAddress;

public class DaemonConfig {
	private int port;

	private InetAddress addr;

	private BCTrace trace;

	private IFilterMgr filterManager;

	protected ConfigParam<IPropertyValue> paramsfromIS;

	protected ConfigParam<Object> paramsfromGS;

	public DaemonConfig(int port, InetAddress addr) {
		this.port = port;
		this.addr = addr;
	}

	public int getPort() {
		return port;
	}

	public InetAddress getAddr() {
		return addr;
	}

	public BCTrace getTrace() {
		return trace;
	}

	public void setTrace(BCTrace trace) {
		this.trace = trace;
	}

	public IFilterMgr getFilterMgr() {
		return filterManager;
	}

	public void setFilterMgr(IFilterMgr fmgr) {
		this.filterManager = fmgr;
	}

	public Object getParameterByName(String key) throws ConfigurationException {
		if (paramsfromIS != null && paramsfromIS.contains(key)) {
			return paramsfromIS.getPropertyAsObject(key);
		} else if (paramsfromGS != null && paramsfromGS.contains(key)) {
			return paramsfromGS.getPropertyAsObject(key);
		} else {
			return null;
		}
	}
	
	public Object getParameterByName(String key, Object defaultValue) throws ConfigurationException
	{
		// On a hit the lookup runs twice; a key mapped to null in a source also yields the
		// default.
		if (getParameterByName(key) == null)
			return defaultValue;	
		else
			return getParameterByName(key);
	}


	public String getPropertyAsString(String key) throws ConfigurationException {
		if (paramsfromIS != null && paramsfromIS.contains(key)) {
			return paramsfromIS.getPropertyAsString(key);
		} else if (paramsfromGS != null && paramsfromGS.contains(key)) {
			return paramsfromGS.getPropertyAsString(key);
		} else {
			return System.getProperty(key) != null ? String
					.valueOf(System.getProperty(key)) : null;
		}
	}

	public String getPropertyAsString(String key, String defaultValue) throws ConfigurationException
	{
		// Presence is tested with getParameterByName, which ignores system properties, so a key
		// set only as a system property returns the default here.
		if (getParameterByName(key) == null)
			return defaultValue;	
		else
			return getPropertyAsString(key);
	}
	
	public Integer getPropertyAsInt(String key) throws ConfigurationException {
		if (paramsfromIS != null && paramsfromIS.contains(key)) {
			return paramsfromIS.getPropertyAsInt(key);
		} else if (paramsfromGS != null && paramsfromGS.contains(key)) {
			return paramsfromGS.getPropertyAsInt(key);
		} else {
			// Reached only when neither source holds the key; a property such as "30" gives 30,
			// while text that is not a decimal integer makes Integer.valueOf throw
			// NumberFormatException rather than ConfigurationException.
			return System.getProperty(key) != null ? Integer
					.valueOf(System.getProperty(key)) : null;
		}
	}
	
	public Integer getPropertyAsInt(String key, int defaultValue) throws ConfigurationException
	{
		// A key mapped to null in a source throws from ConfigParam before this null test, so it
		// does not fall back to the default.
		if (getPropertyAsInt(key) == null)
			return defaultValue;	
		else
			return getPropertyAsInt(key);
	}

	public Boolean getPropertyAsBoolean(String key)
			throws ConfigurationException {
		if (paramsfromIS != null && paramsfromIS.contains(key)) {
			return paramsfromIS.getPropertyAsBoolean(key);
		} else if (paramsfromGS != null && paramsfromGS.contains(key)) {
			return paramsfromGS.getPropertyAsBoolean(key);
		} else {
			// Boolean.valueOf gives true only for "true" in any letter case; any other text, such
			// as "yes", gives false.
			return System.getProperty(key) != null ? Boolean
					.valueOf(System.getProperty(key)) : null;
		}
	}

	public Boolean getPropertyAsBoolean(String key, boolean defaultValue) throws ConfigurationException
	{
		if (getPropertyAsBoolean(key) == null)
			return defaultValue;	
		else
			return getPropertyAsBoolean(key);
	}

	public void setParamsfromIS(ConfigParam<IPropertyValue> paramsfromIS) {
		this.paramsfromIS = paramsfromIS;
	}

	public void setParamsfromGS(ConfigParam<Object> paramsfromGS) {
		this.paramsfromGS = paramsfromGS;
	}
}
