/*
 * Provides common state for daemon-backed virtual file systems. The constructor builds an
 * in-memory root directory "/" with three default permission objects, marks it as root, and then
 * runs the init hook. Subclasses reach the daemon and session through final accessors. Tunnels are
 * looked up and removed by id through the daemon's tunnel provider.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.IConstants;
import com.tibco.ax.fw.runtime.transport.daemons.IDir;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.IFileSystem;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.ISession;
import com.tibco.ax.fw.runtime.transport.daemons.impl.AttrImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.DirImpl;
import com.tibco.ax.fw.runtime.transport.daemons.impl.PermImpl;
import com.tibco.ax.fw.webengine.ddtp.TunnelDescriptor;
import com.tibco.ax.gs.runtime.GatewayConstants;

/**
 * Base BusinessWorks file system wrapper.
 * 
 */
public abstract class BcFileSystem implements IFileSystem, IConstants, GatewayConstants {
	protected DirImpl root;
	private BcDaemon daemon;
	private ISession session;

	public BcFileSystem(BcDaemon daemon, ISession session) throws DaemonException {
		this.daemon = daemon;
		this.session = session;
		root = new DirImpl("/", null, new AttrImpl(new PermImpl(), new PermImpl(), new PermImpl()));
		root.setRoot(true);
		// Runs before any subclass constructor body, so an overridden init cannot rely on subclass
		// fields such as config in BcFileSystemExt.
		init();
	}
	public void init() throws DaemonException {}
	public void cleanup() throws DaemonException {}
	
	public final IDir getRoot() {
		return root;
	}
	
	/**
	 * The base answer is false for every location.
	 */
	public boolean entryExists(String location) {
		return false;
	}
	
	protected final ISession getSession() {
		return session;
	}

	protected final BcDaemon getDaemon() {
		return daemon;
	}
	
	/**
	 * A missing tunnel becomes a DaemonException instead of a null return.
	 */
	public final TunnelDescriptor getTunnel(String id) throws DaemonException {
		TunnelDescriptor td = getDaemon().getTunnelProvider().getTunnel(id);
		if (td == null)
			throw new DaemonException("No tunnel with " + id);
		return td;
	}
	
	/**
	 * Closes the tunnel's notifier before removing the tunnel. Provider failures are rethrown as
	 * DaemonException, with the id and the cause message.
	 */
	public final void removeTunnel(String id) throws DaemonException {
		TunnelDescriptor td = getDaemon().getTunnelProvider().getTunnel(id);
		td.getNotifier().close();
		try {
			getDaemon().getTunnelProvider().removeTunnel(id);
		}
		catch (Exception e) {
			throw new DaemonException("Cannot remove tunnel for '" + id + "': " + e.getMessage(), e);
		}
	}

}
