/*
 * Pushes every dir name onto the indexer's stack. Before pushing a certs dir, it starts an MICerts
 * parser if the second and third entries of top(3) are deployments and ax.
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MICertsIndexer extends MIIndexer {

	public MICertsIndexer() {
		super(DIR);
	}

	protected void startXmle(String ln, Map attributes) {
		String id = (String) attributes.get(NAME);
		if (DIR.equals(ln)) {
			if (CERTS.equals(id)) {
//				ok, in /deployments/ax
				Object[] top = top(3);
				if ("deployments".equals(top[2-1]) && "ax".equals(top[3-1])) {
					new MICerts(this);
				}
			}
			push(id);
		}
	}

}
