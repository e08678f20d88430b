// Stand-in for the host runtime agent's version (com.tibco.rt.TRAVersion): the runtime agent is not present, so the version comes from the system properties tra.version and tra.build (0.0.0 when unset).
package com.tibco.rt;

import com.tibco.infra.base.Version;

public class TRAVersion {

	public static Version getVersion() {
		return new Version(System.getProperty("tra.version", "0.0.0"), System.getProperty("tra.build", "0"));
	}
}
