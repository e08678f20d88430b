package com.tibco.ax.fw.util.cfgix.modules;

import java.util.Collections;
import java.util.Map;

public class Interface extends IXModule {
	private Map<String,String> map;

	public Interface() {
		this(null);
	}

	public Interface(final Map<String,String> sources) {
		setType(IXModule.TYPE_INTERFACE);
		// The map is kept by reference, so later changes by the caller still show through the view
		// getTasks returns.
		this.map = sources;
	}

	/**
	 * Get interface elements map.
	 * @return Interface elements, or null if none were given
	 */
	public Map<String,String> getTasks(){
		return this.map == null ? null : Collections.unmodifiableMap(this.map);
	}
}
