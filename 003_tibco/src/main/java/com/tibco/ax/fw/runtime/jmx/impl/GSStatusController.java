/*
 * Exposes one gateway service's status to JMX. The update methods turn incoming values into named
 * attributes through the inherited setAttribute, and callers such as GSStatusMonitorThread reach
 * them by key through the IGSStatusController interface. register stores the context and tracer,
 * falling back to the default tracer when given null. The three service operations only print a
 * banner and report a result string.
 */
package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.fw.jmx.model.ControllerBase;
import com.tibco.ax.fw.runtime.jmx.IGSStatusController;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

public final class GSStatusController extends ControllerBase implements
		IGSStatusController {

	private JmxServiceContext ctx = null;
	private BCTrace trace = null;
	private String sGSName;
	private String sKey;
	

	@Override
	public void register(JmxServiceContext ctx, BCTrace trace) {
		this.ctx = ctx;
		this.trace = (trace == null) ? TracerFactory.dft() : trace;
	}

	@Override
	public void setKey(String key) {
		sKey = key;
	}

	
	@Override
	public void setGSName(String sGSName){
		this.sGSName = sGSName;
	}
	
	@Override
	public void updateLastHeartbeatInfo(String lastHeartbeatInfo) {
		setAttribute("lastHeartbeatInfo", lastHeartbeatInfo);
	}


	@Override
	public void updateTransportInboundReceived(String type,Double value){
		String attrName = null;
		
		// The match ignores case, but the attribute name keeps the type as given: "HTTP" gives
		// inboundReceivedHTTP, "http" gives inboundReceivedhttp, and "PX" gives
		// inboundReceivedByPXServer. A null type throws NullPointerException here.
		if(type.equalsIgnoreCase("HTTP") || type.equalsIgnoreCase("FILE")){
			attrName = "inboundReceived" + type;
		}else{
			attrName = "inboundReceivedBy" + type + "Server";
		}
		setAttribute(attrName, value);
	}
	
	@Override
	public void updateGatewayInstanceState(String sState) {
		setAttribute("gatewayInstanceState", sState);
	}

	
	@Override
	public String startServices() throws Exception {
		// The result stays "Successfully" unless a print throws, in which case the caller gets
		// "Unsuccessfully" instead of an exception.
		String result = "Successfully";
		try{
			System.out.println("###################################");
			System.out.println("##startService##");	
			System.out.println("###################################");
		}catch(Exception e){
			result = "Unsuccessfully";
		}
		return result;
	}
	
	@Override
	public String stopServices() throws Exception {
		String result = "Successfully";
		try{
			System.out.println("###################################");
			System.out.println("##startService##");	
			System.out.println("###################################");
		}catch(Exception e){
			result = "Unsuccessfully";
		}
		return result;
	}
	
	@Override
	public String shutdownInstance() throws Exception {
		String result = "Successfully";
		try{
			System.out.println("###################################");
			System.out.println("##startService##");	
			System.out.println("###################################");
		}catch(Exception e){
			result = "Unsuccessfully";
		}
		return result;
	}


}
