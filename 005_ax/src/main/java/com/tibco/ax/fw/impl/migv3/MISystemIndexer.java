package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MISystemIndexer extends MIIndexer {

	public MISystemIndexer() {
		super("object");
	}

	/**
	 * An object named "system" starts an MISystem only when its three enclosing names are the
	 * installation name, "deployments" and "ax"; the installation name becomes the MISystem id.
	 */
	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");

		if ("object".equals(ln) || "dir".equals(ln)) { // push object or dir
			if ("system".equals(id)&& "object".equals(ln)) {// object with system
				Object []top = top(3);
				if ("deployments".equals(top[1]) && "ax".equals(top[2])) {
					// found the system object of an installation
					new MISystem((String) top[0], this);
				}
			}
			// Every object and dir is pushed, including the system object, so the pop in endXmle
			// stays balanced.
			push(id);
		}

	}

	protected void endXmle(String ln, String data) {
		// duplicate safe check
		if ("dir".equals(ln) || "object".equals(ln))// pop object
			safePop();
	}

}
