/*
 * A HashMap keyed by ExpandedName that stores each attribute value wrapped with a reference flag,
 * and looks up attributes by local name by scanning the keys. The keys have to exist already: both
 * put methods only overwrite existing entries and throw BCRuntimeException for unknown names. The
 * overridden get unwraps the stored value, so callers see the plain string, while isRef reads the
 * flag. clear also empties and detaches the linked meta element.
 */
package com.tibco.ax.fw.util.smartmigration;

import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.xml.data.primitive.ExpandedName;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AttributeMap extends HashMap {

	/**
	 * Used only to add element name and path to error messages; clear() nulls it.
	 */
	MetaReaderHook.MetaElement meta;

	AttributeMap() {
	}

	AttributeMap(MetaReaderHook.MetaElement elem) {
		super();
		meta = elem;
	}

	AttributeMap(Map map) {
		super(map);
	}

	public void putAttribute(String localname, String value) {
		putAttribute(localname, value, false);
	}

	/**
	 * Matches on local name alone, and the first key found in HashMap order wins, so with two
	 * namespaces sharing a local name the one updated is not fixed. A null value always stores the
	 * flag as false.
	 */
	public void putAttribute(String localname, String value, boolean isref) {
		boolean found = false;
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			ExpandedName en = (ExpandedName) it.next();
			if (en.getLocalName().equals(localname)) {
				isref = (value == null ? false : isref);
				put(en, new ValueWrapper(value, isref));
				found = true;
				break;
			}
		}
		String eleminfo = meta == null ? "" : (" in element: "
				+ meta.mNode.getName().getLocalName() + " at: "
				+ meta.mPath);
		// Unknown names are rejected rather than added, so the key set stays as built from the
		// meta element.
		if (!found)
			throw new BCRuntimeException(
					"No attribute found with localname: " + localname
							+ (eleminfo));
	}
	
	/**
	 * Values stored without a wrapper are returned unchanged; getValue casts the result to String.
	 */
	public Object get(Object key) {
		Object v = super.get(key);
		if (v instanceof ValueWrapper)
			return ((ValueWrapper)v).getValue();
		return v;
	}

	public String getValue(String localname) {
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			ExpandedName en = (ExpandedName) it.next();
			if (en.getLocalName().equals(localname))
				return (String) get(en);
		}
		return null;
	}

	public boolean isRef(String localname) {
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			ExpandedName en = (ExpandedName) it.next();
			if (en.getLocalName().equals(localname))
				return isRef(en);
		}
		return false;
	}

	public boolean isRef(ExpandedName name) {
		return isRef((Object) name);
	}

	/**
	 * Uses super.get because the overridden get strips the wrapper and with it the flag.
	 */
	private boolean isRef(Object o) {
		Object v = super.get(o);
		if (v instanceof ValueWrapper)
			return ((ValueWrapper)v).isRef();
		return false;
	}

	public boolean hasAttribute(String localname) {
		for (Iterator it = keySet().iterator(); it.hasNext();) {
			ExpandedName en = (ExpandedName) it.next();
			if (en.getLocalName().equals(localname))
				return true;
		}
		return false;
	}

	/**
	 * Null-safe comparison: a missing or null attribute equals a null value, for example
	 * equals("x", null) is true when "x" is absent.
	 */
	public boolean equals(String localname, String value) {
		String v = getValue(localname);
		return (v == null && value == null ? true : (v == null ? false : v
				.equals(value)));
	}
	
	public void putAttributeInNamespace(String namespace, String name,
			String value) {
		putAttributeInNamespace(namespace, name, value, false);
	}
	
	public void putAttributeInNamespace(String namespace, String name,
			String value, boolean isref) {
		ExpandedName en = new ExpandedName(namespace, name);
		// Requires an exact namespace and name match, unlike putAttribute's local-name scan.
		if (!containsKey(en))
			throw new BCRuntimeException("No attribute to set in map: "
					+ namespace + ", " + name);
		put(en, new ValueWrapper(value, value == null ? false : isref));
	}

	private class ValueWrapper {
		String value;
		boolean ref;

		private ValueWrapper(String val, boolean refFlag) {
			value = val;
			ref = refFlag;
		}

		private String getValue() {
			return value;
		}

		private boolean isRef() {
			return ref;
		}
	}

	/**
	 * Once meta is gone, later putAttribute errors carry no element information.
	 */
	public void clear() {
		if (meta != null) {
			meta.mName = null;
			meta.mNode = null;
			meta.mPath = null;
			meta.mSchElem = null;
			meta.mType = null;
			meta = null;
		}
		super.clear();
	}
}
