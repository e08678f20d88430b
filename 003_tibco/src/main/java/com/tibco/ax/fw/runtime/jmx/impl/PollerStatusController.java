/*
 * Publishes one poller's hang status and last completion time as JMX attributes. It also exposes
 * an operation that asks the context's poller monitor thread to destroy the poller's hanging
 * thread, using the key set through setKey. register must run first, since it supplies that
 * context.
 */
package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.fw.jmx.model.ControllerBase;
import com.tibco.ax.fw.runtime.jmx.IPollerStatusController;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Date;

public final class PollerStatusController extends ControllerBase implements
		IPollerStatusController {

	private JmxServiceContext ctx = null;
	private BCTrace trace = null;
	private String sPollerName;
	private String sKey;
	

	@Override
	public void register(JmxServiceContext ctx, BCTrace trace) {
		this.ctx = ctx;
		this.trace = (trace == null) ? TracerFactory.dft() : trace;
	}

	@Override
	public void setPollerName(String sPollerName) {
		this.sPollerName = sPollerName;
	}

	@Override
	public void setKey(String key) {
		sKey = key;
	}

	
	@Override
	public void updatePollerStatus(boolean isbPotentiallyHung,boolean isbHung) {
		
		//-1: isPotentiallyHung=true and isHung=false;
		//1: isPotentiallyHung=true and isHung=true;
		//0: isPotentiallyHung == isHung == false;
		Double value  = 0.0;
		
		if(isbPotentiallyHung && !isbHung){
			value = -1.0;
		}
		if(isbPotentiallyHung && isbHung){
			value = 1.0;
		}
		
		if(!isbPotentiallyHung && !isbHung){
			value = 0.0;
		}
		setAttribute("statusType", value);
		setAttribute("isPotentiallyHung", isbPotentiallyHung);
		setAttribute("isHung", isbHung);
	}
	
	@Override
	public void updateLastCompleteTime(long getlLastCompleteTime) {
		// The epoch milliseconds are rendered in the JVM's default time zone by Date.toString; a
		// value of 0 gives the start of the epoch.
		Date date = new Date(getlLastCompleteTime);
		setAttribute("lastCompleteDate", date.toString());
	}
	
	@Override
	public String destroyTheHangingThread() throws Exception {
		String result = "Successfully";
		try{
			// Any exception, including a null context before register, is turned into
			// "Unsuccessfully".
			result = ctx.getPollerStatusMonitorThread().destroyTheHangingThread(sKey);
		}catch(Exception e){
			result = "Unsuccessfully";
		}
		return result;
	}
	
}
