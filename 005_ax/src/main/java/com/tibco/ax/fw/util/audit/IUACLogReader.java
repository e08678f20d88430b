package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;
import java.util.List;

/**
 * When the fetch option is false, LogRecord.getDetails asks getDetailLogsByLogId for a record's
 * details on every call.
 */
public interface IUACLogReader
{
	/* store the setting option in fetchDetailLogsWithSummary to be used in getFetchOption
	 * */
	public void fetchDetailLogsWithSummary(boolean option) throws B2BException;
	/**
	 * @see fetchDetailLogsWithSummary set the value for fetchDetailLogsWithSummary
	 * @return the option stored by fetchDetailLogsWithSummary
	 */
	public boolean getFetchOption();
	
	public List<LogRecord> getSummaryLogs(Criteria criteria, List<String> sortFields) throws B2BException;
	
	
	/*
	*   method to get Summary log in a summary page.
	*  tempObjName can also be oid or NULL.
	*/
	public List<LogRecord> getSummaryLogs(String tempObjType, String tempObjName, Date startdate, Date enddate, String user, String operation, boolean showInternal) throws B2BException;

	
	
	public String getSummaryLogsToXML(Criteria criteria, List<String> sortFields) throws B2BException;
	
	public List<LogRecordDetail> getDetailLogs(Criteria criteria, List<String> sortFields)throws B2BException;
	public String getDetailLogsToXML(Criteria criteria, List<String> sortFields)throws B2BException;

	/**
	 * sortFields may be null, because LogRecord passes null.
	 */
	public List<LogRecordDetail> getDetailLogsByLogId(String logId, List<String> sortFields)throws B2BException;
	
	public Criteria buildCriteria(String xml) throws B2BException;
	public void setMaxEntries(int maxEntries);

}
