package com.tibco.ax.fw.runtime.transport.daemons.vf;

/**
 * An VFSUser would be created as one VFS is built on top of a particular
 * request. It should specify who is this user, where is this user from, what
 * kind of privileges this user has and expose an Object which contains
 * information about its access type.
 */
public interface VFSUser {

	boolean belongs(String group);

	String getHost();

	String getUser();

	String getTradingPartner();
	Object getAccessType();
}
