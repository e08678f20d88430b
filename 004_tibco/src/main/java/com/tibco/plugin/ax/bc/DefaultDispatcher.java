package com.tibco.plugin.ax.bc;

import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvQueue;

class DefaultDispatcher implements Runnable, B2BPluginConstants {
    protected TibrvQueue mQ;
    
    public DefaultDispatcher(TibrvQueue queue) {
    	mQ = queue;
    }
    
	/**
	 * Dispatches until mQ becomes invalid. Any exception silently ends the loop and the thread.
	 */
	public void run() {
		try {
			while (mQ.isValid()) { mQ.dispatch(); }
		} catch(TibrvException ntex) { 
		} catch(Exception atex) { }
	}
}
