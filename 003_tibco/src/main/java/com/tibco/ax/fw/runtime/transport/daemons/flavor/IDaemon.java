/*
 * Contract for a transfer daemon: configure it with a DaemonConfig, start and stop it, handle
 * session logon, logout and password change, and create a per-session file system view.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;

import java.util.Hashtable;

public interface IDaemon {
	void configure(DaemonConfig cfg) throws DaemonException;

	void start() throws DaemonException;

	void stop() throws DaemonException;

	void logon(ISession session) throws DaemonException;

	void logout(ISession session) throws DaemonException;
	
	void changepwd(ISession session) throws DaemonException;

	IFileSystem createFileSystem(ISession session) throws DaemonException;

	Hashtable<String, String> getRuntimeInfo() throws DaemonException;

}
