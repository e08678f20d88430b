package com.tibco.ax.fw.runtime.transport.daemons.vf;

/**
 * An IVFSUser would be created as one VFS is built on top of a particular
 * request. It should specify who is this user, where is this user from, what
 * kind of privileges this user has and expose an Object which contains
 * information about its access type.
 */
public interface IVFSUser {

	boolean belongs(String group);

	String getHost();

	String getUser();

	String getGroup();

	Object getAccessType();
}
