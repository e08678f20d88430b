/*
 * Tracks the names of dir elements and starts MIPartners when a tradingPartners dir appears whose
 * entries at index 1 and 2 of top(3) are "deployments" and "ax".
 */
package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MIPartnersIndexer extends MIIndexer
{
	public MIPartnersIndexer()
	{
		super("dir");
	}

	protected void startXmle(String ln, Map atts)
	{
		String id = (String)atts.get("name");
		if ("dir".equals(ln)) {
			if ("tradingPartners".equals(id)) {
				Object[] top = top(3);
				if ("deployments".equals(top[1])
						&& "ax".equals(top[2])) {
					new MIPartners(this);
				}
			}
			// Each dir name is pushed after the check, so the current name is not yet on the stack
			// while top(3) is read.
			push(id);
		}
	}
}
