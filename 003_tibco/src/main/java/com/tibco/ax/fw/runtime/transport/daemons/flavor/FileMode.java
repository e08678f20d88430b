/*
 * Fixed set of named file-open modes. Each constructor call registers the instance by name in a
 * static map, and readResolve returns that registered instance after deserialization so modes can
 * be compared with ==.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileMode implements Serializable {

	/**
	 * Declared ahead of the constants so it already exists when their constructors run.
	 */
	private static Map<String, FileMode> vals = new HashMap<String, FileMode>();

	public static final FileMode READ = new FileMode("read");
	public static final FileMode WRITE = new FileMode("write");
	public static final FileMode APPEND = new FileMode("append");
	public static final FileMode CREATE = new FileMode("create");
	public static final FileMode TRUNCATE = new FileMode("truncate");
	public static final FileMode QUERY = new FileMode("query");

	private String name;

	private static final long serialVersionUID = 5748392411346213085L;

	// Valid call for predefined fileModes
	FileMode(String name) {
		this.name = name;
		vals.put(name, this);
	}

	public String toString() {
		return name;
	}

	private Object readResolve() throws ObjectStreamException {
		return vals.get(name);
	}
}
