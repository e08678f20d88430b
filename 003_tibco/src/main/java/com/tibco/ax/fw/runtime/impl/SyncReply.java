/*
 * Carries the status line, headers and body of a reply to a synchronous HTTP exchange, plus values
 * the transport sets around it such as streaming, error handling, job ID, error hint and posted
 * byte count. Headers are held twice: as the Hashtable returned by getHeadersMap and rendered by
 * getHeaders, and as a CaselessHeaderMap used for Content-Length lookups and getReplyHeaders.
 * Every header setter updates both, so header changes should go through those setters. trace logs
 * the status at a level chosen from the status code.
 */
package com.tibco.ax.fw.runtime.impl;

import com.tibco.ax.fw.runtime.outbound.transport.http.TransportErrorHint;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.fw.webengine.app.CaselessHeaderMap;
import com.tibco.ax.fw.webengine.app.HttpInboundConstants;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.collections.map.UnmodifiableMap;

/**
 * Wrap up the status code, status message and reply message for synchronous http call.
 */
public class SyncReply implements RuntimeConstants, Serializable, HttpInboundConstants
{
	static final long serialVersionUID = -7475421674563927292L;
	
	private String mConfirmationID;
	private String mMsgStatusCode;
	private String mMsgStatusInfo;
	private String protocolFlavor = "HTTP/1.1";
	private MessageData mMsg;
	/**
	 * Raw header table rendered by getHeaders; hdrs is rebuilt or updated alongside it by every
	 * header setter.
	 */
	private Hashtable mMsgHeaders;
	private CaselessHeaderMap hdrs = new CaselessHeaderMap();
	private boolean willStream = false;
	private long streamSize = 0;
	private boolean mDeleteFile;
	private boolean mError;
	private String mErrorDir;
	private String mJobID;
	/**
	 * Stays at success unless the transport sets another hint.
	 */
	private TransportErrorHint hint = TransportErrorHint.HINT_SUCCESS;
	//Number of bytes the transport reports as POSTed
	private long mTransportPostDataByteCount = 0L;
	private boolean internal = false;

	public SyncReply(String statusCode, String statusMsg, MessageContext mContext, Hashtable headers) {
		this(statusCode, statusMsg, mContext, headers, false);
	}

	public SyncReply(String statusCode, String statusMsg, MessageContext mContext, Hashtable headers, boolean error) {
		// The confirmation ID is derived from the message ID, e.g. message ID "42" gives
		// "dmzmsh-reply-conf-42".
		this(statusCode, statusMsg, "dmzmsh-reply-conf-" + mContext.getMessageID(), headers);
		mError = error;
	}

	public SyncReply(String statusCode, String statusMsg, String confID, Hashtable headers) {
		mMsgStatusCode = statusCode;
		mMsgStatusInfo = statusMsg;
		mConfirmationID = confID;
		mMsgHeaders = headers;
		hdrs = new CaselessHeaderMap(mMsgHeaders);
	}
	
	public void setHeaders(Hashtable headers) {
		mMsgHeaders = headers;
		hdrs = new CaselessHeaderMap(mMsgHeaders);
	}
	
	public void setHeaders(Map headers) {
		// The Map is copied into a new Hashtable, so later changes to the passed Map are not seen
		// here.
		mMsgHeaders = new Hashtable<String, String>(headers);
		hdrs = new CaselessHeaderMap(mMsgHeaders);
	}

	public void setHeader(String key, String value) {
		// Hashtable rejects null keys and values with a NullPointerException, so such pairs are
		// dropped silently instead.
		if (key == null || value == null) return;
		
		// Created on first use when the reply was built without a header table.
		if (mMsgHeaders == null) {
			mMsgHeaders = new Hashtable<String, String>();
		}
		mMsgHeaders.put(key, value);
		hdrs.put(key, value);
	}


	public void setReplyMsg(MessageData message) {
		mMsg = message;
	}

	public void setReplyMsg(String reply) {
		mMsg = new MessageData(reply);
	}

	public void setStatusCode(String statusCode) {
		mMsgStatusCode = statusCode;
	}

	public String getStatusCode() {
		return mMsgStatusCode;
	}

	public void setStatusMsg(String statusMsg) {
		mMsgStatusInfo = statusMsg;
	}
	
	public void setDeleteFile(boolean delete) {
		mDeleteFile = delete;
	}
	
	public void setErrorDir(String dir) {
		mErrorDir = dir;
	}

	public String getStatusMsg() {
		return mMsgStatusInfo;
	}

	public MessageData getReplyMsg() {
		return mMsg;
	}

	public String getConfirmationID() {
		return mConfirmationID;
	}
	
	public Hashtable getHeadersMap() {
		return mMsgHeaders;
	}
	
	public Map getReplyHeaders() {
		// Returns a read-only view; only when hdrs is null is an empty, modifiable HashMap
		// returned instead.
		return (hdrs == null ? new HashMap() : UnmodifiableMap.decorate(hdrs));
	}
	
	public long getReplyLength() {
		// no Content-Length Header is valid, Transfer-Encoding: chunked IS a valid Header alternative
		String len = hdrs.get("Content-Length");
		// Returns -1 when Content-Length is absent or not a number, e.g. "1024" gives 1024 and
		// "abc" gives -1.
		if (len == null) return -1L;
		
		try {
			return Long.parseLong(len);
		} catch (Exception e) { return -1L; }
	}

	
	public boolean getDeleteFile() {
		return mDeleteFile;
	}
	
	public boolean getMsgFailed() {
		return mError;
	}

	public String getErrorDir() {
		return mErrorDir;
	}
	
	public void setJobID(String jobID) {
		mJobID = jobID;
	}

	public String getJobID() {
		return mJobID;
	}
	
	public void setTransportErrorHint(TransportErrorHint hint) {
		this.hint = hint;
	}
	
	public TransportErrorHint getTransportErrorHint() {
		return hint;
	}
	
	
	public void setTransportPostDataByteCount(long count) {
		mTransportPostDataByteCount = count;
	}
	
	public long getTransportPostDataByteCount() {
		return mTransportPostDataByteCount;
	}

	public String getHeaders() {
		StringBuffer headers = new StringBuffer();
		// Status line such as "HTTP/1.1 200 OK", using the protocol flavor, which defaults to
		// HTTP/1.1.
		String statusLine = getProtocolFlavor() +
		                    " " + mMsgStatusCode +
		                    " " + mMsgStatusInfo;
		headers.append(statusLine);
		String crlf = "\r\n";
		headers.append(crlf);
		String spaceColon = ": ";
		String headerName = null;
		String headerValue = null;
		if (mMsgHeaders != null) {
			// Hashtable iteration order is unspecified, so headers are not written in the order
			// they were set.
			Iterator keys = mMsgHeaders.keySet().iterator();
			while (keys.hasNext()) {
				headerName = (String) keys.next();
				headerValue = (String) mMsgHeaders.get(headerName);
				// A value holding CRLF is unfolded to the text before the first CRLF, one space,
				// then the rest trimmed, e.g. "a\r\n   b" becomes "a b"; only the first CRLF is
				// handled this way.
				int idx = headerValue.indexOf(crlf);
				if (idx != -1) {
					String pre = headerValue.substring(0, idx);
					String post = headerValue.substring(idx + crlf.length(),
							headerValue.length());
					post = post.trim(); //remove leading spaces
					headerValue = pre + " " + post;
				}
				headers.append(headerName + spaceColon + headerValue
						+ crlf);
			}
		}
		return headers.toString();
	}

	public void trace() { trace(null); }
	public void trace(String pfx) {
		pfx = pfx == null ? "" : (pfx + ": ");
		BCTrace trace = TracerFactory.getTracer();
		// Codes are compared as strings, so "503" counts as an error, "404" does not, and "5000"
		// also sorts into the error range.
		boolean err = mMsgStatusCode.compareTo("500") >= 0 && mMsgStatusCode.compareTo("600") < 0;
		// If error tracing is off but debug is on, an error status is still logged, at debug
		// level.
		if(err && trace.isError() ) {
			trace.error(pfx + "Sync Reply: [" + mMsgStatusCode + "] " + mMsgStatusInfo);
		}
		else if(trace.isDebug()){
			trace.debug(pfx + "Sync Reply: [" + mMsgStatusCode + "] " + mMsgStatusInfo);
		}
	}
	
	public boolean isInternal() { return internal; }
	public void setInternal(boolean intr) { internal = intr; }
	
	public boolean isWillStream() { return willStream; }
	public void setWillStream(boolean willStream) { this.willStream = willStream; }

	public long getStreamSize() { return streamSize; }
	public void setStreamSize(long streamSize) { this.streamSize = streamSize; }
	
	public String getProtocolFlavor() {
		return protocolFlavor;
	}

	public void setProtocolFlavor(String protocolFlavor) {
		this.protocolFlavor = protocolFlavor;
	}
}
