/*
 * Runs a background loop that waits for connected gateway services and, once the main server is
 * up, starts their monitor services and signals the transport thread to begin polling. Clients are
 * stored by key in a static table that GSTransportMonitorThread reads through getTjmxremoteclient.
 * Controllers come from the JmxServiceContext table and receive heartbeat, state and transport
 * updates under the same key. The loop ends when the JMX service is disabled or a step throws, and
 * the transport thread follows through isbEnableMonitor.
 */
package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.fw.runtime.jmx.IGSStatusController;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.ax.gs.mgmt.common.JMXRemoteClient;

import java.util.Hashtable;

public class GSStatusMonitorThread implements Runnable{

	private BCTrace trace = null;
	
	private JmxServiceContext ctx = null;
	
	private int iInterval = 10;
	
	/**
	 * Set by each added client and cleared when the loop starts monitor services, so a client
	 * added later triggers another start on the next cycle; volatile because different threads
	 * write and read it.
	 */
	private volatile boolean bFoundConnectedGSJMXRemoteClient = false;
	
	private volatile boolean bEnableMonitor = true;
	
	private static final Hashtable<String, GSStatusMonitorEntity> tJMXRemoteClient = new Hashtable<String, GSStatusMonitorEntity>(); 
	
	private Hashtable<String, IGSStatusController> tGSStatusController = new Hashtable<String, IGSStatusController>();
	
	private GSTransportMonitorThread transportThread;
	
	/**
	 * Read by the transport thread; it becomes true only after monitor services start and goes
	 * back to false on a loop error.
	 */
	private volatile boolean isUpdateTransport = false;
	
	public GSStatusMonitorThread(JmxServiceContext ctx){
		this.ctx = ctx;
		this.transportThread = new GSTransportMonitorThread(this);
	}

	public void addConnectedGSJMXRemoteClient(String key,JMXRemoteClient client){
		trace = (trace == null) ? TracerFactory.dft() : trace;
		 
		//check whether the JMXRemoteClient for one instance will be replaced.
		if(tJMXRemoteClient.get(key)!=null){
			trace.info("The new Gateway Service "+ key +" already exist , the old one will be replaced by it!");
		}
		
		GSStatusMonitorEntity entity =new GSStatusMonitorEntity(client,false);
		
		// A repeated key replaces the entity, and the new one starts unregistered, so polling of
		// that service stops until it is marked registered again.
		tJMXRemoteClient.put(key, entity);
		bFoundConnectedGSJMXRemoteClient = true;
		// The controller table is fetched again from the context on every add.
		tGSStatusController= JmxServiceContext.getTgsstatuscontroller();
		trace.info("Find a new connected Gateway Service: "+key);
	}
	
	public void  startMonitor(BCTrace trace){ 
		Thread th = new Thread(this,"Gateway-Server-Status-Monitor");
		th.start();
		
		this.trace = (trace == null) ? TracerFactory.dft() : trace;
		
		this.trace.info("Gateway-Server-Status-Monitor started .");
		
		//start the Gateway-Server-Transport-Monitor
		transportThread.startMonitor(null);
		
	}
	
	@Override
	public void run(){
		while(bEnableMonitor){
 
			TracerFactory.getTracer(Thread
					.currentThread().getId(), Thread
					.currentThread().getName());
			
			try {
				// iInterval is in seconds, so 10 gives a 10000 ms pause; the check runs after the
				// pause, so a disabled service is noticed up to 10 seconds late.
				Thread.sleep(iInterval * 1000);
			
				if(!ctx.isEnable()){
					bEnableMonitor = false;
					trace.info("Gateway-Server-Status-Monitor thread shutdown since the JMX Service are not enabled !");
				}
		
				//Found the connected GS and the main server is started: start the GS monitor services.
				if(bFoundConnectedGSJMXRemoteClient && ctx.isStartMainServer()){
						bFoundConnectedGSJMXRemoteClient = false;
						ctx.startGSMonitorServices(trace);
						isUpdateTransport = true;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
				bEnableMonitor = false;
				isUpdateTransport = false;
				trace.info("Gateway-Server-Status-Monitor error occurred !");
			}
		}
	}

	public static Hashtable<String, GSStatusMonitorEntity> getTjmxremoteclient() {
		return tJMXRemoteClient;
	}

	public  void updateTransportInboundReceived(String sKey,String type,Double value) {
		IGSStatusController controller = tGSStatusController.get(sKey);
		controller.updateTransportInboundReceived(type,value);
	}
	
	public  void updateGSLastHeartbeatInfo(String sKey,String sLastHeartbeatInfo) {
		IGSStatusController controller = tGSStatusController.get(sKey);
		if(controller != null){
			controller.updateLastHeartbeatInfo(sLastHeartbeatInfo);
		}
	}
	
	
	public  void updateGSInstanceState(String sKey,String sState) {
		IGSStatusController controller = tGSStatusController.get(sKey);
		if(controller != null){
			controller.updateGatewayInstanceState(sState);
		}
	}

	public boolean isUpdateTransport() {
		return isUpdateTransport;
	}

	public boolean isbEnableMonitor() {
		return bEnableMonitor;
	}

	
	

}
