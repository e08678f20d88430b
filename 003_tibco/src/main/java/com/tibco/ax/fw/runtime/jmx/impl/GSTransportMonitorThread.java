/*
 * Polls the inbound-received counters of each registered gateway service over JMX every 10 seconds
 * and forwards them to the status monitor thread, which passes them to the matching controller.
 * Polling starts only once the status thread reports isUpdateTransport, and the loop stops after
 * the status thread stops. For each client, the MBean names are scanned, and each name matching
 * one of six transport controller names has its attribute fetched by transport type and parsed as
 * a Double. A failing client is marked unregistered and its instance state set to SHUTDOWN.
 */
package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.gs.mgmt.common.JMXRemoteClient;

import java.util.Hashtable;
import java.util.Set;

public class GSTransportMonitorThread implements Runnable{

private BCTrace trace = null;
	
	private GSStatusMonitorThread statusMonitorThread;
	
	private int iInterval = 10;
	
	/**
	 * Only this thread's own loop clears this flag.
	 */
	private boolean bEnableMonitor = true;
	
	/**
	 * Full MBean names as a gateway reports them, matched ignoring case against each name from
	 * getMBeanNames.
	 */
	private static final String HTTP = "com.tibco.ax.gs.runtime.impl.GatewayTransportController[BusinessConnect:name=GatewayControllerHTTP]";
	private static final String FILE = "com.tibco.ax.gs.runtime.impl.GatewayTransportController[BusinessConnect:name=GatewayControllerFILE]";
	private static final String PX = "com.tibco.ax.gs.runtime.impl.GatewayTransportController[BusinessConnect:name=GatewayControllerPX]";
	private static final String TCM = "com.tibco.ax.gs.runtime.impl.GatewayTransportController[BusinessConnect:name=GatewayControllerTCM]";
	private static final String FTPS = "com.tibco.ax.gs.runtime.impl.GatewayTransportController[BusinessConnect:name=GatewayControllerFTPS]";
	private static final String SFTP = "com.tibco.ax.gs.runtime.impl.GatewayTransportController[BusinessConnect:name=GatewayControllerSFTP]";
	
	/**
	 * The short transport type is passed to fetchAttributeValue and to the controller, where it
	 * becomes part of the attribute name.
	 */
	private static final String TYPE_PX = "PX";
	private static final String TYPE_HTTP = "HTTP";
	private static final String TYPE_FTPS = "FTPS";
	private static final String TYPE_SFTP = "SFTP";
	private static final String TYPE_FILE = "FILE";
	private static final String TYPE_PSR = "PSR";
	private static final String TYPE_TCM = "TCM";
	
	private static final String AttributeName = "inboundReceived";
	

	public GSTransportMonitorThread(GSStatusMonitorThread statusMonitorThread) {
		this.statusMonitorThread = statusMonitorThread;
	}

	public void  startMonitor(BCTrace trace){
		Thread th = new Thread(this,"Gateway-Server-Transport-Monitor");
		th.start();
		
		this.trace = (trace == null) ? TracerFactory.dft() : trace;
		// Reassigns the parameter so the log call below uses the default tracer when null was
		// passed.
		trace = this.trace;
		
		trace.info("Gateway-Server-Transport-Monitor started .");
	}

	@Override
	public void run() {

		while (bEnableMonitor) {

			// Tracer bound to this thread's id and name, used for per-client errors.
			BCTrace processTrace = TracerFactory.getTracer(Thread
					.currentThread().getId(), Thread.currentThread().getName());
			try {
				Thread.sleep(iInterval * 1000);
				
				// The loop stops only after this cycle, since the polling block below still runs
				// once.
				if(!statusMonitorThread.isbEnableMonitor()){
					bEnableMonitor = false;
					trace.info("Gateway-Server-Transport-Monitor thread shutdown since the JMX Service are not enabled !.");
				}

				//Found the register JMX Remote Client,according to JMX MBeans contained in the JMXRemoteClient try to obtain the correct attributes from the GS.
				 

				if(statusMonitorThread.isUpdateTransport()){
					
					Hashtable<String, GSStatusMonitorEntity> tJMXRemoteClient = GSStatusMonitorThread.getTjmxremoteclient();
					
					GSStatusMonitorEntity entity = null;
					JMXRemoteClient jmxremoteClient = null;
					
					String attValue = null;
					
					Set set =null;
					
					String sObj = null;
					
					// Entries whose flag is false are skipped, so a service whose poll failed
					// stays unpolled until it is registered again.
					for(String key: tJMXRemoteClient.keySet()){
						entity = tJMXRemoteClient.get(key);
						jmxremoteClient = entity.getJmxremoteClient();
						if(entity.isRegister()){
							boolean errorOccur = false;//check whether exception happens.

							try {
								set  = jmxremoteClient.getMBeanNames();
								
								// Example: a service exposing the HTTP and FILE controller MBeans
								// gets two fetches per cycle, setting inboundReceivedHTTP and
								// inboundReceivedFILE on its controller; names matching none of
								// the six are ignored, and continue skips the remaining
								// comparisons.
								for(Object obj :set){
									sObj = obj.toString();
									if(sObj.equalsIgnoreCase(HTTP)){
										attValue = jmxremoteClient.fetchAttributeValue(TYPE_HTTP, AttributeName).toString();
										// A non-numeric value throws NumberFormatException, and
										// the finally block then marks the client unregistered.
										Double value = Double.valueOf(attValue);
										statusMonitorThread.updateTransportInboundReceived(key,TYPE_HTTP,value);
										continue;
									}
									if(sObj.equalsIgnoreCase(FILE)){
										attValue = jmxremoteClient.fetchAttributeValue(TYPE_FILE, AttributeName).toString();
										Double value = Double.valueOf(attValue);
										statusMonitorThread.updateTransportInboundReceived(key,TYPE_FILE,value);
										continue;
									}
									if(sObj.equalsIgnoreCase(PX)){
										attValue = jmxremoteClient.fetchAttributeValue(TYPE_PX, AttributeName).toString();
										Double value = Double.valueOf(attValue);
										statusMonitorThread.updateTransportInboundReceived(key,TYPE_PX,value);
										continue;
									}
									if(sObj.equalsIgnoreCase(TCM)){
										attValue = jmxremoteClient.fetchAttributeValue(TYPE_TCM, AttributeName).toString();
										Double value = Double.valueOf(attValue);
										statusMonitorThread.updateTransportInboundReceived(key,TYPE_TCM,value);
										continue;
									}
									if(sObj.equalsIgnoreCase(SFTP)){
										attValue = jmxremoteClient.fetchAttributeValue(TYPE_SFTP, AttributeName).toString();
										Double value = Double.valueOf(attValue);
										statusMonitorThread.updateTransportInboundReceived(key,TYPE_SFTP,value);
										continue;
									}
									if(sObj.equalsIgnoreCase(FTPS)){
										attValue = jmxremoteClient.fetchAttributeValue(TYPE_FTPS, AttributeName).toString();
										Double value = Double.valueOf(attValue);
										statusMonitorThread.updateTransportInboundReceived(key,TYPE_FTPS,value);
										continue;
									}
								}
							} catch (Exception e) {
								errorOccur =true;
								processTrace.info("EXCEPTION "+e.getMessage());
								e.printStackTrace();
							}finally{
								if(errorOccur){
									entity.setRegister(false);
									processTrace.info("The JMXRemoteClient for "+key+" set to be unregister!");
									errorOccur = false;
									
									//Update instanceState attribute to SHUTDOWN if the connection is broken unexpected.
									
									try{
										// The status thread is reached through the context
										// singleton rather than the field; any error here is only
										// printed, so the loop keeps going.
										JmxServiceContext.getInstance().getGsstatusMonitorThread().updateGSInstanceState(key,"SHUTDOWN");
									}catch(Exception ex){
										ex.printStackTrace();
									}
								}
								
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				bEnableMonitor = false;
				
				trace.info("Gateway-Server-Status-Monitor error occurred !");
			}
		}
	}

}
