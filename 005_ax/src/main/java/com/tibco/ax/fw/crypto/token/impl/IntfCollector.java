package com.tibco.ax.fw.crypto.token.impl;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

/**
 * Backed by a Vector, so add is synchronized; getAll returns a read-only view that reflects later
 * adds.
 */
class IntfCollector {
	List<NetworkInterface> intfs=new Vector<NetworkInterface>();
	void add(NetworkInterface nic){
		intfs.add(nic);
	}
	/**
	 * get all collected network interfaces
	 * @return an immutable list
	 */
	List<NetworkInterface> getAll(){
		return Collections.unmodifiableList(intfs);
	}
}
