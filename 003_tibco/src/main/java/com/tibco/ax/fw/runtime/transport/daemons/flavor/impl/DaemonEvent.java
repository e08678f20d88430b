package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;

/**
 * The event the hosted file daemons post to the interior: the action of one partner session,
 * carrying the session's user, id, remote address and channel security.
 */
public class DaemonEvent extends BcEvent {

	private static final long serialVersionUID = 2154378127368417362L;

	public DaemonEvent(Action action, Object params, FileMode[] mode, DaemonSession session) {
		super(generateEventID(), action, params, mode);
		if (session != null) {
			setUser(session.getUser());
			setSessionID(session.getSessionId());
			setRemoteAddress(session.getContext());
			setSecure(session.isSecure());
		}
	}
}
