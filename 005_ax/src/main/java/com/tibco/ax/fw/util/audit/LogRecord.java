/*
 * Represents one audit entry as a map from column name to value plus a list of detail rows. The
 * full constructor fills the map with a new id, user identity and operation data; the no-argument
 * form starts empty for filling through setFieldValue. Details are either set directly or, with a
 * reader whose fetch option is off, reloaded from it by this entry's ID on each getDetails call.
 */
package com.tibco.ax.fw.util.audit;

import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class LogRecord
{
	/**
	 * Hashtable rejects null keys and values with a NullPointerException, which is why
	 * setFieldValue drops null values instead of storing them.
	 */
	private Hashtable<String,Object> logContext = new Hashtable<String,Object>();

	//fields name
	public final static String UACLOG_ID = "ID";
	public final static String UACLOG_TRANSACTION_ID = "TRANSACTION_ID";
	public final static String UACLOG_OID = "OID";
	public final static String UACLOG_OBJ_NAME = "OBJ_NAME";
	public final static String UACLOG_OBJ_TYPE = "OBJ_TYPE";
	public final static String UACLOG_USERNAME = "USERNAME";
	public final static String UACLOG_USER_CATEGORY = "USER_CATEGORY";
	public final static String UACLOG_USER_PARTNER_OID = "USER_PARTNER_OID";
	public final static String UACLOG_OPERATION_ACTION = "OPERATION_ACTION";
	public final static String UACLOG_OPERATION_TARGET = "OPERATION_TARGET";
	public final static String UACLOG_OPERATION_TIME = "OPERATION_TIME";
	public final static String UACLOG_SESSION_ID = "SESSION_ID";
	public final static String UACLOG_OWNER_OID = "OWNER_OID";
	public final static String UACLOG_CONTEXT_LEVEL_OID = "CONTEXT_LEVEL_OID";
	public final static String UACLOG_CONTEXT_LEVEL_NAME = "CONTEXT_LEVEL_NAME";
	public final static String UACLOG_CONTEXT_LEVEL_TYPE = "CONTEXT_LEVEL_TYPE";
	public final static String UACLOG_IS_INTERNAL = "IS_INTERNAL";
	
	private IUserAuthContext userContext;
	/**
	 * Starts as an empty list, so getDetails returns an empty list, not null, when nothing was set
	 * and no reader is attached.
	 */
	private List<LogRecordDetail> details = new ArrayList<LogRecordDetail>();;

	//if the reader's fetch option is off, getDetails fetches the details through it
	private IUACLogReader reader;
	
	public LogRecord()
	{
		super();
	}
	
	public void setReader(IUACLogReader reader)
	{
		this.reader = reader;
	}
	
	public LogRecord(String targetOid, String targetName, String targetType, String ownerOid, IUserAuthContext user, 
			String operationAction, String operationTarget, Date operationTime, String sessionID, String contextTargetOid, 
			String contextTargetName, String conextTargetType, int isInternal)
	{
		// Each record built this way gets a new id from UUIDHexGenerator.newUUID(), which
		// getDetails later passes to the reader to look up detail rows.
		String primaryKey = UUIDHexGenerator.newUUID();
		
		this.setFieldValue(UACLOG_ID, primaryKey);
		this.setFieldValue(UACLOG_OBJ_NAME, targetName);
		this.userContext = user;
		
		// A null user is logged as "ANONYMOUS" with empty category and partner fields, so these
		// three columns exist even without a user.
		if(user==null)
		{
			this.setFieldValue(UACLOG_USERNAME, "ANONYMOUS");
			this.setFieldValue(UACLOG_USER_CATEGORY, "");
			this.setFieldValue(UACLOG_USER_PARTNER_OID, "");
		}
		else
		{
			this.setFieldValue(UACLOG_USERNAME, user.getUsername());
			if(user.getCategory()!=null)
			{
				this.setFieldValue(UACLOG_USER_CATEGORY, user.getCategory().toString());
			}
			else
			{
				this.setFieldValue(UACLOG_USER_CATEGORY,"");
			}
			if(user.getPartnerOid()!=null)
			{
				this.setFieldValue(UACLOG_USER_PARTNER_OID, 	user.getPartnerOid());
			}
			else
			{
				this.setFieldValue(UACLOG_USER_PARTNER_OID, "");
			}
		}
		this.setFieldValue(UACLOG_OPERATION_ACTION, operationAction);
		this.setFieldValue(UACLOG_OPERATION_TARGET, operationTarget);
		this.setFieldValue(UACLOG_OPERATION_TIME, operationTime);
		this.setFieldValue(UACLOG_SESSION_ID, sessionID);
		// The int is autoboxed, so a record built with isInternal 1 returns Integer 1 from
		// getFieldValue(UACLOG_IS_INTERNAL).
		this.setFieldValue(UACLOG_IS_INTERNAL, isInternal);
		
		this.setFieldValue(UACLOG_OID, targetOid);
		this.setFieldValue(UACLOG_OBJ_TYPE, targetType);
		this.setFieldValue(UACLOG_OWNER_OID, ownerOid);

		this.setFieldValue(UACLOG_CONTEXT_LEVEL_OID, contextTargetOid);
		this.setFieldValue(UACLOG_CONTEXT_LEVEL_NAME, contextTargetName);
		this.setFieldValue(UACLOG_CONTEXT_LEVEL_TYPE, conextTargetType);
	}
	
	public Object getFieldValue(String colname)
	{
		// Missing columns come back as the empty string, never null; for example TRANSACTION_ID,
		// which the full constructor never sets, reads as "".
		Object value = this.logContext.get(colname);
		if(value == null)
		{
			return "";
		}
		else
		{
			return value;
		}
	}
	
	public void setFieldValue(String colname, Object value)
	{
		// A null argument leaves any earlier value for that column in place rather than clearing
		// it.
		if(value == null) return;
		this.logContext.put(colname, value);
	}
	
	public Enumeration<String> getFieldNames()
	{
		return this.logContext.keys();
	}
	
	public List<LogRecordDetail> getDetails() {
		return getDetails(true);
	}
	
	public List<LogRecordDetail> getDetails(boolean returnSystemFields) {
		// With a reader attached and its fetch option off, the list is reloaded on every call,
		// replacing whatever setDetails stored; a B2BException is swallowed and the previous list
		// kept.
		if (reader != null && !reader.getFetchOption())
		{
			try
			{
				details = reader.getDetailLogsByLogId((String)this.getFieldValue(UACLOG_ID), null);
			}catch(B2BException e)
			{
			}
		}
		// With system fields requested, the stored list itself is returned, not a copy, so caller
		// changes affect this record.
		if (returnSystemFields) return details;
		List<LogRecordDetail> filteredDetails = new ArrayList<LogRecordDetail>();
		for (LogRecordDetail detail : details) {
			String target = detail.getFieldValue("PROPERTY").toString();
			// Rows whose PROPERTY is oid, nid, assocID or ownerOid are dropped; all others keep
			// their order.
			if ("oid".equals(target) || "nid".equals(target) || 
					"assocID".equals(target) || "ownerOid".equals(target)) continue;
			filteredDetails.add(detail);
		}
		return filteredDetails;
	}
	
	public void setDetails(List<LogRecordDetail> logs) {
		details = logs;
	}
	
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[oid:").append(getFieldValue(UACLOG_OID)).append("]")
		.append("[obj_name]:").append(getFieldValue(UACLOG_OBJ_NAME)).append("]")
		.append("[user:").append(getFieldValue(UACLOG_USERNAME)).append("]")
		.append("[action:").append(getFieldValue(UACLOG_OPERATION_ACTION)).append("]")
		.append("[target:").append(getFieldValue(UACLOG_OPERATION_TARGET)).append("]")
		.append("[When:").append(getFieldValue(UACLOG_OPERATION_TIME)).append("]")
		.append("[isInternal:").append(getFieldValue(UACLOG_IS_INTERNAL)).append("]");
		return buf.toString();
	}
	
	public String getDetailString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("====================================================\n");
		buf.append(toString()).append("\n\n");
		
		// getDetails() is the returnSystemFields=true form, so this may trigger a reader fetch and
		// includes the oid, nid, assocID and ownerOid rows.
		List<LogRecordDetail> details= this.getDetails();
		int j = details.size();
		for(int i=0; i<j; i++) 
		{
			LogRecordDetail d = details.get(i);
			buf.append("  ").append(d.toString()).append("\n");
		}
		
		buf.append("====================================================\n");
		return buf.toString();
	}

	public IUserAuthContext getUserContext()
	{
		return this.userContext;
	}
}
