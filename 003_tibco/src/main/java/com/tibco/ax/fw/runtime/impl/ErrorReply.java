/*
 * Sync reply that always passes true as the final SyncReply constructor argument, with status
 * code, message, context and headers.
 */
package com.tibco.ax.fw.runtime.impl;

import java.util.Hashtable;

public class ErrorReply extends SyncReply {
	static final long serialVersionUID = 8194600639976686743L;
	
	public ErrorReply(String statusCode, String statusMsg, 
			MessageContext mcontext, Hashtable headers) {
		super(statusCode, statusMsg, mcontext, headers, true);
	}

}
