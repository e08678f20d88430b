package com.tibco.ax.fw.runtime.auth.props;

import java.io.Serializable;

/**
 * This props are used to pass values to AuthScheme for authentication
 */
public abstract class AuthProps implements Serializable {

	/**
	 * Stays null unless a subclass constructor assigns it. NoneProps never does.
	 */
	protected ProtectedProps pprops;
	
	/**
	 * Gets protected properties
	 * @return protected properties
	 */
	public ProtectedProps getProtectedProps() {
		return this.pprops;
	}
}
