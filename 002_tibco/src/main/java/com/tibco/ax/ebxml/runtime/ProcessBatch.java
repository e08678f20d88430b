/*
 * Processes hibernation alert messages away from the caller's thread. Start wraps the runtime
 * extension, message and trace in a HiberAlertProcessor and schedules it on one shared pool. When
 * the pool runs the job, execute hands the message to outProcessHiberAlertMessage.
 */
package com.tibco.ax.ebxml.runtime;

import com.tibco.ax.ebxml.util.EBXMLUtil;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.runtime.impl.RuntimeBootstrap;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.IJobController;
import com.tibco.ax.fw.util.ThreadPool;
import com.tibco.ax.fw.util.ThreadPoolUser;

import java.io.Serializable;
import java.util.Map;

public class ProcessBatch 
{
	
	/**
	 * Pool job whose execute forms both hand the stored message to the runtime extension. The job
	 * controller argument is ignored.
	 */
	class HiberAlertProcessor implements ThreadPoolUser {
		
		private Serializable mMessage;
		private BCTrace mTrace;
		private EBXMLRuntimeExtension mRunExt;

		public HiberAlertProcessor(EBXMLRuntimeExtension runExt, Serializable message, BCTrace trace) {
			mRunExt = runExt;
			mMessage = message;
			mTrace = trace;
		}
		
		public void execute() {
			mRunExt.outProcessHiberAlertMessage(mMessage, mTrace);
		}
		
		public void execute(IJobController jc) {
			execute();
		}

	}
	
	protected static ThreadPool msThreadPool = null;
	
	/**
	 * @return the shared thread pool, created from the ebXML protocol properties on first use.
	 */
	public static synchronized ThreadPool getPassThroughThreadPool() {
		if (null == msThreadPool) {
				IConfigReader configReader = RuntimeBootstrap.sGetInstance()
						.getConfigHandle().getReader(
								"ebXML");
				Map pprops = configReader
						.getProtocolProperties("ebXML");
				
				int imax = EBXMLUtil.sGetInt(pprops.get("ebxml.ebXMLHibernationProcessJob.ThreadPool.maxCount"), 32);
				int imin = EBXMLUtil.sGetInt(pprops.get("ebxml.ebXMLHibernationProcessJob.ThreadPool.minCount"), 4);
				
				msThreadPool = new ThreadPool(imin, imax, "BC-ebXML:ebXMLHibernationProcessJob");
		}
		return msThreadPool;
	}
	
	/**
	 * Returns after scheduling; the alert is processed later on a pool thread.
	 */
	public void Start(EBXMLRuntimeExtension runExt, Serializable message, BCTrace trace) {
		ThreadPoolUser alertProcessor = new HiberAlertProcessor(runExt, message, trace); 
		ThreadPool hiberAlertThrdPool = getPassThroughThreadPool();
		hiberAlertThrdPool.schedule(alertProcessor);
	}

}
