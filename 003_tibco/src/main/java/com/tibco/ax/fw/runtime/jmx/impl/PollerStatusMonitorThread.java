package com.tibco.ax.fw.runtime.jmx.impl;

import com.tibco.ax.fw.runtime.jmx.IPollerStatusController;
import com.tibco.ax.fw.runtime.jmx.JmxServiceContext;
import com.tibco.ax.fw.runtime.poller.Poller;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;

import java.util.Enumeration;
import java.util.Hashtable;


/**
 * Runnable that wakes every iInterval seconds, flags registered pollers as potentially hung or
 * hung, and pushes each status to the controller stored under the same key.
 */
public class PollerStatusMonitorThread implements Runnable {
	
	private BCTrace trace = null;
	
	private int iInterval = 10;
	private boolean bEnableMonitor = true;
	/**
	 * Static, so every monitor instance reads and writes the same poller entries.
	 */
	private static final Hashtable<String,PollerStatusMonitorEntity> tPollerWorkStatus = new Hashtable<String, PollerStatusMonitorEntity>();
	private Hashtable<String,IPollerStatusController> tPollerStatusController = new Hashtable<String, IPollerStatusController>();

	
	/**
	 * start monitor
	 * @param trace
	 */
	public void startMonitor(BCTrace trace){
		Thread th = new Thread(this,"Poller-Status-Monitor");
		th.start();
		
		this.trace = (trace == null)?TracerFactory.dft():trace;
		this.trace.info("Poller-Status-Monitor started .");
	}

	
	@Override
	public void run(){
		
		tPollerStatusController = JmxServiceContext.getTpollerstatuscontroller();
		
		while(bEnableMonitor){
			TracerFactory.getTracer(Thread.currentThread().getId(), Thread.currentThread().getName());
			try {
				
				// iInterval is in seconds: 10 gives a 10,000 ms sleep, so the first check comes
				// one interval after start.
				Thread.sleep(iInterval*1000);
				
				Enumeration en = tPollerWorkStatus.keys();
				PollerStatusMonitorEntity entity = null;
				String key = null;
				while(en.hasMoreElements()){
					key = (String)en.nextElement();
					entity = tPollerWorkStatus.get(key);
					
					synchronized(entity){
					long margin = 0;
					// margin is the time in ms since the last completion and stays 0 when no
					// completion is recorded.
					if(entity.getlLastCompleteTime() != 0){
						margin = System.currentTimeMillis() - entity.getlLastCompleteTime();
					}
					
					// When neither a completion nor a destroy is recorded, the current time is recorded
					// as the destroy time, so margin stays 0 until the first completion.
					if(entity.getlLastCompleteTime() == 0 && entity.getlLastDestroyTime() == 0){
						entity.setlLastDestroyTime(System.currentTimeMillis());
					}
					
					// A threshold of 0 turns its check off. The flags are only ever set here;
					// destroyTheHangingThread and clearPollerStatus clear them.
					if(entity.getlPotentiallyHungThreshold()!= 0 && margin > entity.getlPotentiallyHungThreshold()){
						entity.setbPotentiallyHung(true);
					}
					
					// Hung can only follow potentially hung, so an entry passes through both
					// states.
					if(entity.getlHungThreshold() != 0 && entity.isbPotentiallyHung() && margin > entity.getlHungThreshold()){
						entity.setbHung(true);
					}
					}
					
					// Every monitored key needs a controller under the same key in the controller
					// table.
					IPollerStatusController pollerController = tPollerStatusController.get(key);
					pollerController.updatePollerStatus(entity.isbPotentiallyHung(), entity.isbHung());
					pollerController.updateLastCompleteTime(entity.getlLastCompleteTime());
				}
			} catch (Exception e) {
				// Any exception clears the flag, so monitoring stops for good after one failed
				// pass.
				e.printStackTrace();
				bEnableMonitor = false;
				trace.info("Poller-Status-Monitor error occurred !");
			}
		}
	}
	
	
	/**
	 * add active poller to static bean
	 * @param sKey pooler key id
	 * @param sPollerId poller id
	 * @param sPollerName poller name
	 * @param sPollerClassPath poller class path
	 * @param poller poller object
	 * @param lPollerInterval poller interval value
	 */
	public void addActivePoller(String sKey, String sPollerId, String sPollerName, String sPollerClassPath, Poller poller ,long lPollerInterval){
		tPollerWorkStatus.put(sKey, new PollerStatusMonitorEntity(sPollerId, sPollerName, sPollerClassPath, poller,lPollerInterval));
	}
	
	/**
	 * update poller last complete time
	 */
	public void updatePollerLastCompleteTime(String sKey,long lLastCompleteTime){
		PollerStatusMonitorEntity entity = tPollerWorkStatus.get(sKey);
		entity.setlLastCompleteTime(lLastCompleteTime);
		
	}
	

	
	/**
	 * update the poller interval (in seconds) and the hang thresholds derived from it
	 */
	public void updatePollerInterval(String sKey,long lPollerInterval){
		PollerStatusMonitorEntity entity = tPollerWorkStatus.get(sKey);
		// The interval comes in seconds and is stored in ms, with thresholds at 2x and 3x it: 30
		// gives 30,000, 60,000 and 90,000 ms.
		entity.setlPollerInterval(lPollerInterval*1000);
		entity.setlPotentiallyHungThreshold(lPollerInterval * 2 * 1000);
		entity.setlHungThreshold(lPollerInterval* 3 * 1000);
	}
	
	/**
	 * destroy hanging thread
	 * @param sKey
	 */
	public String destroyTheHangingThread(String sKey){
		
		String result = "Successfully";
		
		PollerStatusMonitorEntity entity = tPollerWorkStatus.get(sKey);
		// Only a hung poller is reset; the destroy time recorded here feeds the zero-time check in
		// run().
		synchronized(entity){
		if(entity.isbHung()){
			Poller p = entity.getPoller();
			p.resetPoller();
			entity.setbPotentiallyHung(false);
			entity.setbHung(false);
			entity.setlLastDestroyTime(System.currentTimeMillis());
		}else{
			result = "Unsuccessfully:No hanging thread .";
		}
		}
		return result;
	}
	
	public static Hashtable<String,PollerStatusMonitorEntity> getTpollerworkstatus() {
		return tPollerWorkStatus;
	}
	
	public void clearPollerStatus(String sKey){
		PollerStatusMonitorEntity entity = tPollerWorkStatus.get(sKey);
		synchronized(entity){
		entity.setbHung(false);
		entity.setbPotentiallyHung(false);
		// With no completion recorded, the next pass does not count this entry as overdue.
		entity.setlLastCompleteTime(0);
		}
	}

}
