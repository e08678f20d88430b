/*
 * Tracks dir elements by name and starts an MIInterfaces handler on an "interfaces" dir when
 * top(1)'s first entry is "ax".
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MIIntfsIndexer extends MIIndexer {
	public MIIntfsIndexer() {
		super("dir");
	}
	protected void startXmle(String ln,Map atts) {
		String id = (String)atts.get("name");
		if ("dir".equals(ln)) {
			if ("interfaces".equals(id)) {
				// The check runs before push(id), so it sees the enclosing dirs rather than
				// "interfaces" itself.
				if ("ax".equals(top(1)[0])) {
					new MIInterfaces(this);
				}
			}
			push(id);
		}
	}
}
