package com.tibco.ax.fw.runtime.transport.recovery;

import com.tibco.ax.fw.runtime.outbound.transport.TransportBase;
import com.tibco.ax.fw.runtime.transport.recovery.http.impl.HttpRecoveryMgrImpl;

/**
 * Opens the recovery manager for a recoverable party: a sending transport gets an outbound
 * manager, any other party (a listener) an inbound one.
 */
public class MgrFactory {

	private MgrFactory() {
	}

	public static IRecoveryMgr getInstance(IRecoverable r) {
		if (r instanceof TransportBase)
			return new HttpRecoveryMgrImpl((TransportBase) r);
		return new HttpRecoveryMgrImpl(r);
	}
}
