/*
 * AlertEntry is a TransactionEntry bound to "AlertFW" that keeps alert data (user name, status,
 * severity, advisory, description) as named field values behind typed accessors. New alerts start
 * with status NEW, and the no-argument constructor fills in "SystemAdmin", Information severity
 * and an empty advisory. getFieldValue is overridden so every value read passes through Oracle or
 * MySQL timestamp handling when a database type is known. getBinMessageAsText turns the stored
 * binary message stream into text.
 */
package com.tibco.ax.fw.alert;

import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.TransactionEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AlertEntry extends TransactionEntry {

	/**
	 * Unlike the other constructors, this one sets only the bin index and leaves status, user and
	 * severity unset.
	 */
	public AlertEntry(long index) {
		super("AlertFW");
		this.setFieldValue(BININDEX, new Long(index));
	}

	public AlertEntry() {
		this("SystemAdmin", ALERT_SEVERITY_INFO, ""); //$NON-NLS-1$
	}

	public AlertEntry(String user, String severity, String advisory) {
		super("AlertFW");
		setUsername(user);
		setSeverity(severity);
		setAdvisory(advisory);
		setStatus(ALERT_STATUS_NEW);
	}

	public void removeBinIndex() {
		this.removeField(BININDEX);
	}

	public void setUsername(String userName) {
		this.setFieldValue(ALERT_USERNAME, userName);
	}

	public String getUsername() {
		return (String) this.getFieldValue(ALERT_USERNAME);
	}

	public void setStatus(String status) {
		this.setFieldValue(ALERT_STATUS, status);
	}

	public String getStatus() {
		return (String) this.getFieldValue(ALERT_STATUS);
	}

	public void setSeverity(String severity) {
		this.setFieldValue(ALERT_SEVERITY, severity);
	}

	public String getSeverity() {
		return (String) this.getFieldValue(ALERT_SEVERITY);
	}

	public void setAdvisory(String advisory) {
		this.setFieldValue(ALERT_ADVISORY, advisory);
	}

	public String getAdvisory() {
		return (String) this.getFieldValue(ALERT_ADVISORY);
	}

	/**
	 * Returned as Object because the value may have been converted by the database-specific
	 * handling in getFieldValue.
	 */
	public Object getCreated() {
		return this.getFieldValue(ALERT_TS_CREATED);
	}

	public void setDescription(String desc) {
		this.setFieldValue(ALERT_DESCRIPTION, desc);
	}

	public String getDescription() {
		return (String) this.getFieldValue(ALERT_DESCRIPTION);
	}

	public String getMessageId()
	{
		return (String) this.getFieldValue(ALERT_ID);
	}
	
	public Object getTimestamp()
	{
		return this.getFieldValue(ALERT_TS_UPDATED);
	}
	
	/**
	 * Applies to every field name, not only timestamps. Timestamp values are returned as they are,
	 * and otherwise the raw value goes through the Oracle or MySQL handler when dbAccess names
	 * that type. Other or unknown database types get the raw value back.
	 */
	@Override
	public Object getFieldValue(String fieldName) {
		Object tsObject = super.getFieldValue(fieldName); 
		try 
		{ 
			if (tsObject instanceof Timestamp) { 
				return (Timestamp) tsObject; 
			} 

			else if (dbAccess != null && dbAccess.mDBType != null 
					&& JDBCUtil.isDB(dbAccess.mDBType,"Oracle")) { 
				return JDBCUtil.handleOracleTS(tsObject); 
			} 
			
			else if (dbAccess != null && dbAccess.mDBType != null 
					&& JDBCUtil.isDB(dbAccess.mDBType,"MySQL")) { 
				return JDBCUtil.handleMySQLTS(tsObject); 
			} 

		}
		catch(SQLException sqle) 
		{ 
			// A conversion failure falls back to the unconverted value instead of propagating.
			return tsObject; 
		} 

		return tsObject; 
	}
	

	
	/**
	 * NEW is assigned by the three-argument constructor.
	 */
	public final static String ALERT_STATUS_NEW = "NEW"; //$NON-NLS-1$

	public final static String ALERT_STATUS_READ = "READ"; //$NON-NLS-1$

	/**
	 * These field names are static but not final, so all instances read and write under whatever
	 * name is currently assigned.
	 */
	public static String ALERT_USERNAME = "USER_NAME"; //$NON-NLS-1$

	public static String ALERT_STATUS = "ALERT_STATUS"; //$NON-NLS-1$

	public static String ALERT_SEVERITY = "SEVERITY"; //$NON-NLS-1$

	public static String ALERT_ADVISORY = "ADVISORY"; //$NON-NLS-1$

	public static String ALERT_TS_CREATED = "CREATED"; //$NON-NLS-1$

	public static String ALERT_TS_UPDATED = "TS"; //$NON-NLS-1$
	
	public static String ALERT_DESCRIPTION = "DESCRIPTION"; //$NON-NLS-1$
	
	public static String ALERT_ID = "USER_MESSAGE_ID"; //$NON-NLS-1$
	
	/**
	 * Allowed severity values; the no-argument constructor uses Information.
	 */
	public final static String ALERT_SEVERITY_INFO = "Information"; //$NON-NLS-1$

	public final static String ALERT_SEVERITY_WARN = "Warning"; //$NON-NLS-1$

	public final static String ALERT_SEVERITY_ERROR = "Error"; //$NON-NLS-1$

	/**
	 * Reads the stream in 1024-character chunks. Any exception, including a missing stream, yields
	 * null.
	 */
	public String getBinMessageAsText() {
		String obj_return = null;
		InputStream binMessage = null;
		try {
			binMessage = (InputStream) super.getBCBinMessage();
			// No charset is given, so bytes are decoded with the platform default.
			InputStreamReader reader = new InputStreamReader(binMessage);
			char[] b = new char[1024];
			StringBuffer sb = new StringBuffer();
			// A read error partway through drops the text gathered so far, and the method returns
			// null.
			for (int length; (length = reader.read(b)) != -1;)
				sb.append(b, 0, length);
			obj_return = sb.toString();
		} catch (Exception e) {
		} finally {
			// Closing the underlying stream is enough here; the reader wrapping it is not closed
			// separately, and close errors are ignored.
			if (binMessage != null) {
				try {
					binMessage.close();
				} catch (IOException e) {
				}
			}
		}
		return obj_return;
	}
}
