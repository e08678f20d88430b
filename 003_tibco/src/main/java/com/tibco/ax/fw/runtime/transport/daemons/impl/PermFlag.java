/*
 * Permission flag whose text form comes from identity checks against the interface constants.
 */
package com.tibco.ax.fw.runtime.transport.daemons.impl;

import com.tibco.ax.fw.runtime.transport.daemons.IPermFlag;

public class PermFlag implements IPermFlag {

    private static final long serialVersionUID = -5086623998151675296L;

    public PermFlag() {
		super();
	}
	
	/**
	 * Only the five listed constants get a name; any other instance, such as a separately
	 * constructed one, yields an empty string.
	 */
	public String toString() {
		if(this == IPermFlag.NONE) return "NONE";
		if(this == IPermFlag.CREATE) return "CREATE";
		if(this == IPermFlag.DELETE) return "DELETE";
		if(this == IPermFlag.READ) return "READ";
		if(this == IPermFlag.WRITE) return "WRITE";
		return "";
	}

}
