/*
 * Keeps the arguments of a JMS send so it can be retried. canTry resends through the activity and,
 * on success, passes the stored reply to updateReply and clears itself. With no tid it
 * re-registers as ready to try again, and a failure is only logged.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.pe.plugin.ProcessContext;
import com.tibco.xml.datamodel.XiNode;

import java.util.Map;

class ReconnData implements NotifyTarget {
	B2BActivityBase ab;
	Map map;
	String subject;
	String tid;
	ProcessContext pc;
	
	XiNode ret;
	
	ReconnData(B2BActivityBase ab, Map map, String subject, String tid, ProcessContext pc) {
		this.ab = ab;
		this.map = map;
		this.subject = subject;
		this.tid = tid;
		this.pc = pc;
	}

	
	// Try to reconnect
	public void canTry() {
		try {
			NotifyTarget nt = ab.sendJMS(map, subject, tid, pc);
			if (nt != null) {
				ab.updateReply(nt, ret);
				clear();
			} else if (tid == null) {
 				// try it again
	            pc.getActivityController().setReady(this);
			}
	
		} catch (Exception e) {
			// Failed again
			if (ab.mTrace.isError())
				ab.mTrace.error("Failed to re-establish JMS transport for task '"
					+ ab.getName() + "'");
		}
	}
	
	public void setReply(XiNode reply){
		ret = reply;
	}
	
	/**
	 * Hands the reply out once; clearing drops every reference, so a second call returns null.
	 */
	public XiNode getReply(){
		XiNode r = ret;
		clear();
		return r;
	}
	
	public void clear(){
		ab = null;
		map = null;
		subject = null;
		tid = null;
		pc = null;
		ret = null;
		
	}
}
