/*
 * Holds one tunnel's announced size, compression flag, request and response input streams, a
 * notifier and an expected size kept for callers. FCPServerThread reads the size, the flag and the
 * request stream to answer FCP_GET, and sets the response stream on FCP_PUTSTEAM.
 */
package com.tibco.ax.fw.util.fcp.server;

import java.io.InputStream;

/**
 * TunnelDescriptor holds the request and response input streams of a tunnel.
 */
public class TunnelDescriptor {
	private long size = 0;
	private InputStream reqIs;
	private InputStream respIs;
	private boolean compressed, isIn = false;
	private TunnelNotifier notifier;
	private long expSize;
	
	TunnelDescriptor(long size, InputStream is, boolean compressed) {
		this(size, is, compressed, true);
	}
	
	TunnelDescriptor(long size, InputStream is, boolean compressed, boolean in) {
		super();
		this.size = size;
		isIn = in;
		// The single stream becomes the request stream when in is true and the response stream
		// otherwise; the other one stays null until it is set.
		if (isIn) reqIs = is; else respIs = is;
		this.compressed = compressed;
		notifier = new TunnelNotifier();
		
	}
	
	@SuppressWarnings("unused")
	TunnelDescriptor(long size, InputStream reqIs, InputStream respIs, boolean compressed) {
		super();
		this.size = size;
		this.reqIs = reqIs;
		this.respIs = respIs;
		this.compressed = compressed;
	}
	
	long getSize() {
		return size;
	}
	
	InputStream getRequestInputStream() {
		return reqIs;
	}
	
	public InputStream getResponseInputStream() {
		return respIs;
	}
	
	void setResponseInputStream(InputStream is) {
		respIs = is;
	}
	
	boolean isCompressed() {
		return compressed;
	}

	public TunnelNotifier getNotifier() {
		return notifier;
	}

	public long getExpSize() {
		return expSize;
	}

	public void setExpSize(long expSize) {
		this.expSize = expSize;
	}
}
