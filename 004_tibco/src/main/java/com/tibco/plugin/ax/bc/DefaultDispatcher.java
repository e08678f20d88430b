package com.tibco.plugin.ax.bc;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

class DefaultDispatcher implements Runnable, B2BPluginConstants {
    protected TibrvQueue mQ;
    
    public DefaultDispatcher(TibrvQueue queue) {
    	mQ = queue;
    }
    
	/**
	 * Dispatches until mQ becomes invalid. An exception on a still-valid queue is reported and dispatching continues.
	 */
	public void run() {
		while (mQ.isValid()) {
			try {
				mQ.dispatch();
			} catch(TibrvException ntex) {
				if (mQ.isValid()) { ntex.printStackTrace(); }
			} catch(Exception atex) { atex.printStackTrace(); }
		}
	}
}
