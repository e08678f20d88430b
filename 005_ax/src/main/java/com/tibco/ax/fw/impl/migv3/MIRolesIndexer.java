package com.tibco.ax.fw.impl.migv3;

import java.util.Map;

public class MIRolesIndexer extends MIIndexer {

	public MIRolesIndexer() {
		super("dir");
		MIWriteToReport.printHeading0("Migrating roles");
	}

	protected void startXmle(String ln, Map atts) {
		String id = (String) atts.get("name");
		// only the "roles" dir directly under "ax" holds role definitions
		if ("dir".equals(ln)) {
			if ("roles".equals(id)
					&& "ax".equals(top(1)[0])) {
				new MIRoles(this);
			}
			push(id);
		}
	}
}
