package com.tibco.ax.fw.runtime.transport.daemons.flavor.impl;

import com.tibco.ax.fw.runtime.transport.daemons.flavor.ISession;

import java.net.InetAddress;
import java.util.Hashtable;

/**
 * One partner log-in on a hosted file daemon. The session id is the one the interior returns for
 * the log-on; the credential is the password given at log-on.
 */
public class DaemonSession implements ISession {

	private static final long serialVersionUID = -1436719282290175123L;

	private String mUser;
	private transient Object mCredential;
	private InetAddress mAddress;
	private boolean mSecure;
	private String mSessionId;
	private Hashtable<String, Object> mAggregateInfoes = new Hashtable<String, Object>();

	public DaemonSession(String user, Object credential, InetAddress address, boolean secure) {
		mUser = user;
		mCredential = credential;
		mAddress = address;
		mSecure = secure;
	}

	public String getUser() {
		return mUser;
	}

	public Object getCredential() {
		return mCredential;
	}

	public InetAddress getContext() {
		return mAddress;
	}

	public boolean isSecure() {
		return mSecure;
	}

	public String getSessionId() {
		return mSessionId;
	}

	public void setSessionId(String sessionId) {
		mSessionId = sessionId;
	}

	public Object getAggregateInfoes() {
		return mAggregateInfoes;
	}

	public void removeAggregateInfoes(String key) {
		mAggregateInfoes.remove(key);
	}
}
