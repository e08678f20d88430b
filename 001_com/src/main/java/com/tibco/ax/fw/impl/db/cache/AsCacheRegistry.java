/*
 * Extends CfgCacheRegistry with a connection name and with three builders of transport URL
 * strings, each read from system properties. Each builder falls back to a built-in default when
 * its property is unset or blank, then concatenates the parts in a fixed order. cleanup goes
 * through removeUserInfo and turns any exception from it into an UnsupportedOperationException.
 */
package com.tibco.ax.fw.impl.db.cache;

import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.store.SOSession;

public class AsCacheRegistry extends CfgCacheRegistry {

	public AsCacheRegistry(String cookieId, String uid) {
		iniz(cookieId, uid);
	}

	protected void iniz(String cookieId, String uid) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void cleanup(SOSession session) {
		try {
			removeUserInfo(session);
		} catch (Exception e) {
			throw new UnsupportedOperationException();
		}
	}

	public void registerForSpace(String cookieId, String uid) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Starts as "bcconfigruntime" and is replaced only by a non-null name passed to
	 * setConnectionName.
	 */
	private String mConnectionName = "bcconfigruntime";
	private int mReplicationCount = 1;

	@Override
	public void setConnectionName(String name) {
		// A null name keeps the current value rather than clearing it, so getConnectionName never
		// returns null.
		if (name != null) {
			mConnectionName = name;
		}
	}

	@Override
	public String getConnectionName() {
		return mConnectionName;
	}

	void setReplicationCount(int count) {
		mReplicationCount = count;
	}

	@Override
	public OmStoreItem getCacheItem(String key, SOSession session)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearOCacheByPartition(String moniker, SOSession session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clearOCacheAll(SOSession session) {
		throw new UnsupportedOperationException();
	}

	public void removeUserInfo(SOSession session) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeOCache(String key, SOSession session) throws Exception {
		throw new UnsupportedOperationException();
	}

	@Override
	public void putOCache(String key, OmStoreItem o, SOSession session)
			throws Exception {
		throw new UnsupportedOperationException();
	}

	boolean disconnectMetaSpace() {
		return true;
	}

	void disconnectMeta() {
	}

	void reconnectMeta() {
	}

	String getMulticastRVFormat() {
		String _format = "tibrv://";

		String serv = System.getProperty(
		        "bc.configstore.activespace.rvService", "7889");
		String network = System.getProperty(
		        "bc.configstore.activespace.rvNetwork", ";239.8.8.9");
		String daemon = System.getProperty(
		        "bc.configstore.activespace.rvDaemon", "7500");

		// The blank check runs on the trimmed value, but the untrimmed value is the one appended,
		// so a setting of " 7889" keeps its leading space.
		if (serv == null || serv.trim().length() <= 0) {
			serv = "7889";
		}
		_format += serv + "/";

		if (network == null || network.trim().length() <= 0) {
			network = ";239.8.8.9";
		}
		_format += network + "/";

		if (daemon == null || daemon.trim().length() <= 0) {
			daemon = "7500";
		}
		_format += daemon;

		return _format;
	}

	String getMulticastPGMFormat() {
		String _format = "tibpgm://";

		String destport = System.getProperty(
		        "bc.configstore.activespace.pgmDestinationPort", "7888");
		String multiinterface = System.getProperty(
		        "bc.configstore.activespace.pgmInterface", ";");
		String multicastgrp = System.getProperty(
		        "bc.configstore.activespace.pgmMulticastGroup", "239.8.8.8");

		if (destport == null || destport.trim().length() <= 0) {
			destport = "7888";
		}
		_format += destport + "/";

		if (multiinterface == null || multiinterface.trim().length() <= 0) {
			multiinterface = ";";
		}
		if (!multiinterface.endsWith(";")) {
			multiinterface += ";";
		}

		if (multicastgrp == null || multicastgrp.trim().length() <= 0) {
			multicastgrp = "239.8.8.8";
		}
		_format += multiinterface + multicastgrp;

		return _format;
	}

	// tcp://[interface]/[port]
	String getUnicastFormat() {
		String _format = "tcp://";

		String destport = System.getProperty(
		        "bc.configstore.activespace.unicastPort", "0");
		String multiinterface = System.getProperty(
		        "bc.configstore.activespace.unicastInterface", "0.0.0.0");

		if (destport == null || destport.trim().length() <= 0) {
			destport = "0";
		}

		if (multiinterface == null || multiinterface.trim().length() <= 0) {
			multiinterface = "0.0.0.0";
		}
		_format += multiinterface + "/" + destport;

		return _format;
	}
}
