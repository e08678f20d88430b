package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.BCEnumeration;

// Common base of the signing and encryption algorithm enumerations
public class BCSecurityAlgo extends BCEnumeration {
	/**
	 * Protected so that only subclasses create instances; both subclasses shown are final with
	 * private constructors.
	 */
	protected BCSecurityAlgo() {
	}
}
