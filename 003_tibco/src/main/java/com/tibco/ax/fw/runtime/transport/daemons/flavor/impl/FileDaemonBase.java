/*
 * Handles the partner session side of the file daemons. login builds a DaemonSession and posts a
 * password log-on event whose result supplies the session id. Logout and password change post
 * their own events for the same session. Every event is given the configured server group before
 * it goes out, and processReply turns a reply into its message or a DaemonException.
 */
package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.runtime.transport.daemons.ConfigurationException;
import com.tibco.ax.fw.runtime.transport.daemons.DaemonException;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.DaemonConfig;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.IFileSystem;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.ISession;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.webengine.app.ITunnelProvider;

import java.net.InetAddress;

/**
 * Common part of the hosted FTP and SFTP daemons: partners log on with their password through the
 * interior, and each session gets a VFSFileSystem. A reply other than 200 refuses the request.
 */
public abstract class FileDaemonBase extends BcDaemon {

	public FileDaemonBase(ITunnelProvider tProv) throws DaemonException {
		super(tProv);
	}

	public void configure(DaemonConfig cfg) throws DaemonException {
		this.cfg = cfg;
		// Must run before any log-on, since the other methods use cfg and trace. Without a trace
		// in the configuration, the tracer from TracerFactory is used.
		this.trace = cfg.getTrace() != null ? cfg.getTrace() : TracerFactory.getTracer();
	}

	/**
	 * The session of a partner the interior accepts, or null when the log-on is refused.
	 */
	public DaemonSession login(String user, String password, InetAddress address, boolean secure) {
		// The password is kept as the session's credential and is sent as the log-on event's
		// parameters.
		DaemonSession session = new DaemonSession(user, password, address, secure);
		try {
			logon(session);
			return session;
		} catch (DaemonException e) {
			trace.warn("Log on of " + user + " from " + address + " refused: " + e.getMessage());
			return null;
		}
	}

	public void logon(ISession session) throws DaemonException {
		DaemonSession s = (DaemonSession) session;
		// A null result refuses the log-on. Only a log-on that gets an id is counted as one
		// transport request of this daemon's type.
		Object id = handleEvent(new DaemonEvent(OP_SSH_LOGON_PWD, s.getCredential(), null, s));
		if (id == null) {
			throw new DaemonException("No session for " + s.getUser());
		}
		s.setSessionId(id.toString());
		increaseTransPortRequest(getType(), 1L);
	}

	public void logout(ISession session) throws DaemonException {
		// A session that never got an id was never logged on, so no event is sent.
		if (session.getSessionId() != null) {
			handleEvent(new DaemonEvent(OP_LOGOUT, null, null, (DaemonSession) session));
		}
	}

	public void changepwd(ISession session) throws DaemonException {
		handleEvent(new DaemonEvent(OP_SSH_CHANGE_PWD, session.getCredential(), null, (DaemonSession) session));
	}

	public IFileSystem createFileSystem(ISession session) throws DaemonException {
		return new VFSFileSystem(this, session, cfg);
	}

	/**
	 * Each event names the gateway server group that the daemon serves (its gsGroup setting).
	 */
	protected void preProcessEvent(BcEvent event) {
		super.preProcessEvent(event);
		try {
			event.setGSGroup(cfg.getPropertyAsString("gsGroup", null));
		} catch (ConfigurationException e) {
			trace.error(e);
		}
	}

	protected Object processReply(BcEvent event, SyncReply reply) throws DaemonException {
		if (reply == null) {
			throw new DaemonException("No reply to " + event.getAction());
		}
		// Only the exact status "200" succeeds. Any other status becomes an exception carrying the
		// code and message, such as "401 Unauthorized".
		if (!"200".equals(reply.getStatusCode())) {
			throw new DaemonException(reply.getStatusCode() + " " + reply.getStatusMsg());
		}
		return reply.getReplyMsg() == null ? null : reply.getReplyMsg().getMessage();
	}

	protected SyncReply simulateReply(BcEvent event, String msg) throws Exception {
		// Builds a 200 OK reply carrying msg, so processReply accepts it.
		SyncReply reply = new SyncReply("200", "OK", (String) null, null);
		reply.setReplyMsg(msg);
		return reply;
	}
}
