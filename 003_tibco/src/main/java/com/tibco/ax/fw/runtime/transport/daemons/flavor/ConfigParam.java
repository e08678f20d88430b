/*
 * Wraps a map of named configuration values and hands them out by type. Each lookup first unwraps
 * an IPropertyValue to its inner value through getValue. The typed getters then require that the
 * key exists, that the value is non-null and that it is already of the requested class, and throw
 * ConfigurationException otherwise. No conversion is tried, so a String "true" fails
 * getPropertyAsBoolean. getPropertyAsObject and contains are the lenient forms for testing before
 * calling a typed getter.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.runtime.transport.daemons.ConfigurationException;

import java.util.Map;

public class ConfigParam<T> {
	/**
	 * Kept by reference rather than copied, so later changes to the caller's map show up in
	 * lookups.
	 */
	private final Map<String, T> params;

	public ConfigParam(Map<String, T> params) throws ConfigurationException {
		if (params == null) {
			throw new ConfigurationException(
					"can not initilize parameters with null");
		}
		this.params = params;
	}

	public Boolean getPropertyAsBoolean(String name)
			throws ConfigurationException {
		if (params.containsKey(name)) {
			Object o = getValue(params.get(name));
			if (o == null) {
				throw new ConfigurationException("property: " + name
						+ " is set to null");
			}
			if (!(o instanceof Boolean)) {
				throw new ConfigurationException("property: " + name
						+ " can not be cast to Boolean");
			}
			return (Boolean) o;

		} else {
			throw new ConfigurationException("property: " + name
					+ " can not be found");
		}

	}

	public String getPropertyAsString(String name)
			throws ConfigurationException {
		if (params.containsKey(name)) {
			Object o = getValue(params.get(name));
			if (o == null) {
				throw new ConfigurationException("property: " + name
						+ " is set to null");
			}
			if (!(o instanceof String)) {
				throw new ConfigurationException("property: " + name
						+ " can not be cast to String");
			}
			return (String) o;

		} else {
			throw new ConfigurationException("property: " + name
					+ " can not be found");
		}

	}

	public Integer getPropertyAsInt(String name) throws ConfigurationException {
		if (params.containsKey(name)) {
			Object o = getValue(params.get(name));
			if (o == null) {
				throw new ConfigurationException("property: " + name
						+ " is set to null");
			}
			if (!(o instanceof Integer)) {
				throw new ConfigurationException("property: " + name
						+ " can not be cast to Integer");
			}
			return (Integer) o;

		} else {
			throw new ConfigurationException("property: " + name
					+ " can not be found");
		}

	}

	/**
	 * Returns null both for a missing key and for a key mapped to null, so the result alone cannot
	 * tell them apart; contains can.
	 */
	public Object getPropertyAsObject(String name)
			throws ConfigurationException {
		if (params.containsKey(name)) {
			return getValue(params.get(name));
		}
		return null;
	}
	
	public boolean contains(String key){
		return params.containsKey(key);
	}

	/**
	 * Entries that are not IPropertyValue, as in a ConfigParam<Object>, pass through unchanged.
	 */
	private final Object getValue(T t) {
		if (t instanceof IPropertyValue) {
			return ((IPropertyValue) t).getValue();
		} else {
			return t;
		}
	}

}
