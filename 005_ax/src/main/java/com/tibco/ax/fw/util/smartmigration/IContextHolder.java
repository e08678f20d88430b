package com.tibco.ax.fw.util.smartmigration;

/**
 * Per-migration context shared between component handlers. It holds named custom objects, where a
 * null key means the shared instance. It also holds objects keyed by location paths built from the
 * current location. Objects stored for a location are visible to later lookups made from locations
 * whose path shares that prefix.
 */
public interface IContextHolder {
	/**
	 * Set single instance custom object for the context holder.
	 * 
	 * @param value
	 */
	void setObject(Object value);

	/**
	 * Set custom object with the specified name for the context holder. A
	 * <code>null</code> key signifies the standard shared instance.
	 * 
	 * @param key
	 * @param obj
	 */
	void setObject(String key, Object obj);

	/**
	 * Get custom object with the specified key for the context holder. A
	 * <code>null</code> key signifies the standard shared instance.
	 * 
	 * @param key
	 * @return custom object
	 */
	Object getObject(String key);

	/**
	 * Get standard custom object for the context holder.
	 */
	Object getObject();

	/**
	 * Sets an object for the specified current relative location. The object
	 * will be retrievable within the same location context - usually the
	 * property contexts.
	 * 
	 * @param path
	 *            current relative location path
	 * @param value
	 */
	void putForLocation(String path, Object value);

	/**
	 * Returns object at the last anchor of the context path.
	 * 
	 * @param name
	 *            <code>null</code> will check for current path
	 */
	Object getForLastLocation(String name);

	/**
	 * Returns object at specified current relative location if available. This
	 * method should be used only for context objects, which are in some sort of
	 * predecessor relation with the current location. The query works on the
	 * id-series of the current location and matches with the stored objects
	 * where possible, returning the closest match, if possible.
	 * 
	 * @param path
	 */
	Object getForLocation(String path);

	/**
	 * Clears all location-based definitions.
	 * 
	 */
	void clearLocations();
	
	/**
	 * Clears location-based definitions subordinate to the specified context.
	 * 
	 * @param ctx
	 */
	void clearLocations(String ctx);

	/**
	 * Returns an <code>ObjectLocator</code> instance based on current location.
	 */
	ObjectLocator getLocator();
}
