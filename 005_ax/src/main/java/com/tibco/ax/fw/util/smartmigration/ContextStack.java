/*
 * Holds traversal state for migration handlers: a current path set through setCurrentPath, objects
 * stored under absolute paths, and named custom objects with null as the default key. Path
 * segments carry a bracketed index, as in "/a[1]/b[2]". putForLocation appends its argument to the
 * current path, so the current path must be set first or keys start with "null".
 */
package com.tibco.ax.fw.util.smartmigration;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class ContextStack implements IContextHolder {

	private String mPath;
	private HashMap mLocationHolder = new HashMap();
	private Map customObject = new HashMap();

	public void setObject(Object value) {
		customObject.put(null, value);
	}

	public void setObject(String key, Object obj) {
		customObject.put(key, obj);
	}

	public Object getObject(String key) {
		return customObject.get(key);
	}

	public Object getObject() {
		return customObject.get(null);
	}

	public void putForLocation(String path, Object value) {
		// path works in respect of current location only
		mLocationHolder.put(mPath + path, value);
	}

	public Object getForLastLocation(String path) {
		return getForLocation(path, true);
	}

	public Object getForLocation(String path) {
		return getForLocation(path, false);
	}

	/**
	 * With a name, finds that segment's first or last occurrence in the current path and cuts
	 * after its closing bracket: for "/a[1]/b[2]/c[3]" and "b" the key is "/a[1]/b[2]". With null,
	 * returns the first stored key ObjectLocator matches, or null.
	 */
	private Object getForLocation(String path, boolean last) {
		if (path != null) {
			// try to locate path within context of current path
			int pos = (last ? mPath.lastIndexOf("/" + path + "[") : mPath
					.indexOf("/" + path + "["));
			if(pos == -1)
				return null;
			pos = mPath.indexOf("]", pos) + 1;
			return mLocationHolder.get(mPath.substring(0, pos));
		}
		ObjectLocator xpath = new ObjectLocator(mPath, null);
		String okpath = null;
		for (Iterator it = mLocationHolder.keySet().iterator(); it.hasNext();) {
			// check stack for matching location
			String forpath = (String) it.next();
			if (xpath.matches(forpath)) {
				okpath = forpath;
				break;
			}
		}
		return mLocationHolder.get(okpath);
	}

	public ObjectLocator getLocator() {
		// return current location path
		return new ObjectLocator(mPath, null);
	}

	void setCurrentPath(String path) {
		mPath = path;
	}

	public void clearLocations() {
		mLocationHolder.clear();
		customObject.clear();
	}

	/**
	 * Clears all contexts that are subordinate of the specified context.
	 * 
	 * @param ctx
	 */
	public void clearLocations(String ctx) {
		// A ctx with an index, such as "b[5]", builds the prefix from the part before the segment
		// plus ctx itself; without an index the segment's own index from the current path is used.
		// Only strictly deeper keys are removed, not the context's own entry.
		if (ctx == null)
			return;
		Vector v = new Vector();
		String adjpath;
		if (ctx.indexOf("[") > -1) {
			int pos = mPath.indexOf("/" + ctx.substring(0, ctx.indexOf("[") + 1));
			if(pos == -1)
				return;
			adjpath = mPath.substring(0, pos) + "/" + ctx;
		}
		else {
			int pos = mPath.indexOf("/" + ctx + "[");
			if(pos == -1)
				return;
			// indexOf on the substring gives an offset relative to pos, hence the addition.
			pos += mPath.substring(pos).indexOf("]");
			adjpath = mPath.substring(0, pos + 1);
		}
		for (Iterator it = mLocationHolder.keySet().iterator(); it.hasNext();) {
			String loc = (String) it.next();
			if (loc.startsWith(adjpath + "/"))
				v.add(loc);
		}
		// Keys are collected first so the map is not changed while its key set is iterated.
		for (Iterator it = v.iterator(); it.hasNext();)
			mLocationHolder.remove(it.next());
		// All custom objects are dropped, whatever the context.
		customObject.clear();
	}

}
