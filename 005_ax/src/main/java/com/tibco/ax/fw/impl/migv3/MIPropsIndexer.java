/*
 * Pushes each dir name as it opens. It starts an MIProperties handler for a "properties" dir when
 * top(3) holds "deployments" and "ax" at positions 1 and 2.
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MIPropsIndexer extends MIIndexer {

	public MIPropsIndexer() {
		super("dir");
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("dir".equals(ln)) {
			if ("properties".equals(id)) {
				Object[] top = top(3);
				if ("deployments".equals(top[1]) && "ax".equals(top[2])) {
					new MIProperties(this);
				}
			}
			// The current name is pushed only after the check, so the check sees only names pushed
			// earlier.
			push(id);
		}
	}
}
