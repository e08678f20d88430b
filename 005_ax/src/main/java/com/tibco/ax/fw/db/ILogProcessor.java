package com.tibco.ax.fw.db;

import java.util.List;

/**
 * Defines the public API of the logger processor of the TEA queuing 
 * performance enhancement.
 * 
 */

public interface ILogProcessor
{
	// ---------------------------------------------------------
	// -------------------- Constants -----------------------
	// ---------------------------------------------------------

	/** Echo referenced table map into DB;
	 * this is mean-time classic processing of the logs. */
	public final static int LOGMODEL_CLASSIC=1;
	
	/** New modern - use DML referenced table maps and a thread pool. */
	public final static int LOGMODEL_THREADED=2;
	
	/** Processing model is a classic 2 stage pipeline. In the first
	 * phase, this one, a list of logs to process is built up and
	 * are tied to calling thread.<br>
	 * In the second go() takes place and the logs are actually sent
	 * out to DB.
	 * @see #go()
	 */
	public final static int PROCMODEL_COLLECT=1;

	/** Go is the db op. phase.
	 * @see #collect()
	 */
	public final static int PROCMODEL_GO=2;

	/**
	 * Default number of worker threads servicing the task queue.
	 */
	public final static int DEFAULT_WORKERS=8;
	
	/**
	 * Sets the logging model.
	 * 
	 * @see #getLogModel() 
	 * @param logModel As defined by above logging models.
	 */
	public abstract void setLogModel(int logModel);
	
	/**
	 * Returns the logging model, values of which are defined by
	 * above logging model definitions.
	 * @return Logging model.
	 */
	public abstract int getLogModel();
	
	/**
	 * Returns the processing model, values of which are defined by
	 * above processing model definitions.
	 * @return Processing model.
	 */
	public abstract int getProcModel();
	

	/**
	 * Manages task queue.
	 * @return """private""" list of tasks.
	 */
	public abstract List getTasks();
	
	/**
	 * Implements first phase of the logging pipeline, the attaching 
	 * of the various columns to the currently open logging instances, 
	 * e.g. Audit, QM, etc.. Attaching means to DB reference tables. 
	 * @see #go()
	 */
	public abstract void collect();
	
	/**
	 * Implements second phase of the logging pipeline, the DB sending
	 * of the various columns collected in the previous phase.
	 * @see #collect()
	 */
	public abstract void go();
}
