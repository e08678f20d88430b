/*
 * Tracks the name attributes of open object and dir elements on the inherited token stack, so each
 * element's ancestry can be checked when it starts. A localPartner object found two levels below
 * deployments under ax starts an MIHost built with this indexer.
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MIHostIndexer extends MIIndexer {

	public MIHostIndexer() {
		super("object");
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		if ("object".equals(ln)||"dir".equals(ln)){
			// a localPartner object nested under ax/deployments describes the host
			if ("localPartner".equals(id) && "object".equals(ln)) {
				Object[] top = top(3);
				// top(3) runs before this element's own name is pushed, so top[0] is the direct
				// parent and the match needs deployments and then ax above it; with fewer than
				// three entries every slot is null and nothing matches.
				if ("deployments".equals(top[1]) && "ax".equals(top[2])) {
					new MIHost(this);
				}
			}
			push(id);
		}
	}
	
	protected void endXmle(String ln, String data) {
		if ("dir".equals(ln) || "object".equals(ln))
			safePop();
	}
}
