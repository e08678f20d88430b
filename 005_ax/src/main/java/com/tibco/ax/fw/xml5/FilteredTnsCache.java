package com.tibco.ax.fw.xml5;

import com.tibco.xml.tns.impl.TargetNamespaceCache;

import java.util.HashMap;
import java.util.Map;

/**
 * The shared schema cache of BCXmlBuilder: the documents by system id, each with the
 * fingerprint (content hash) it was loaded from, so that a changed schema is loaded again.
 */
public class FilteredTnsCache extends TargetNamespaceCache {

	private final Map<String, Integer> mFingerPrints = new HashMap<String, Integer>();

	public FilteredTnsCache() {
		super();
	}

	public synchronized void updateFingerPrint(String location, int hash) {
		mFingerPrints.put(location, Integer.valueOf(hash));
	}

	/**
	 * @return true when the document under location was loaded from other content than hash
	 */
	public synchronized boolean isUpdated(String location, int hash) {
		Integer fp = mFingerPrints.get(location);
		return fp == null || fp.intValue() != hash;
	}

	public synchronized void documentRemoved(String location) {
		mFingerPrints.remove(location);
		super.documentRemoved(location);
	}
}
