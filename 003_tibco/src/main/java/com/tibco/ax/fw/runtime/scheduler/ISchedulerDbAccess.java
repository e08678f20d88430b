package com.tibco.ax.fw.runtime.scheduler;

import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.util.B2BException;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Database access for the scheduler task table.  
 */
public interface ISchedulerDbAccess 
{
	/**
	 * Inserts a task into the scheduler task table.
	 * 
	 * @return the time in mills of the next start time
	 * @throws B2BException
	 */
	public long AddTask(SchdTaskContext taskCtx) throws B2BException;
	
	
	/**
	 * Inserts a task into the scheduler task table, synchronized against other attempts to add the same task.
	 * @return the time in mills of the next start time
	 * @throws B2BException
	 */
	public long AddTaskSync(SchdTaskContext taskCtx) throws B2BException;
	
	/**
	 * Query to retrieve the information of a task from the scheduler task table
	 * @throws B2BException
	 */
	
	public Vector taskQuery(String taskID, ArrayList fields) throws B2BException;
	
	/**
	 * Takes the same task ID and field list as taskQuery. The meaning of the returned int is left
	 * to the implementation.
	 */
	public int taskUpdate(String taskID, ArrayList fields) throws B2BException;

	/**
	 * Looks up the tasks matching the given criteria.
	 * @throws B2BException
	 */
	public Vector lookupTask(Criteria criteria) throws B2BException; 
	
	/**
	 * Looks up the tasks matching the given criteria.
	 * @throws B2BException
	 */
	public Vector lookupTask(Hashtable criteria) throws B2BException;
	
	/**
	 * Get the name of the scheduler task table
	 * @return the scheduler task table name
	 */
	public String getSchdTaskTablename(); 

   
}
