/*
 * Captures a Rendezvous message event, with its subject, MTree data and, for certified listeners,
 * the listener and message, so it can be matched by subject and explicitly confirmed.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.sdk.MTree;
import com.tibco.tibrv.TibrvCmListener;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;

class TibrvEventData {
	protected TibrvCmListener mLsn;
	protected TibrvMsg mMsg;
	protected MTree mData;
	protected String mSubject;
	
	protected TibrvEventData(TibrvListener listener, TibrvMsg msg, MTree data) {
		// store event data
        if ((Object) listener instanceof TibrvCmListener) {
			mMsg = msg;
			mLsn = (TibrvCmListener) (Object) listener;
        }
		mSubject = msg.getSendSubject();
		mData = data;
	}
	
	protected void confirm() throws Exception {
        if (mLsn != null && mMsg != null &&
             mLsn.isExplicitConfirm())
        {
            // A TibrvException is passed to the caller, and the trace line is then skipped.
            try {
                mLsn.confirmMsg(mMsg);
                mTrace.debug("Custom-confirming"+
                        " message with id '"+mMsg.hashCode()+"'.");
            } catch (TibrvException e) { throw e; }
        }
	}
	
	/**
	 * Exact, case-sensitive match; an event with no send subject is never relevant.
	 */
	protected boolean isRelevantEvent(String subj) {
		return mSubject != null ? mSubject.equals(subj) : false;
	}
	
	protected B2BTracer mTrace = B2BTracer.getTracer();
}
