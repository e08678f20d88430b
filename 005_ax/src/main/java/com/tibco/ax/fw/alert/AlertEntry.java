package com.tibco.ax.fw.alert;

import com.tibco.ax.fw.db.JDBCUtil;
import com.tibco.ax.fw.db.TransactionEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * 
 * AlertEntry is a database entry for BC_ALERT table. All fields are 
 * static public variables which can be used to get and set
 * data values.
 * 
 */
public class AlertEntry extends TransactionEntry
{
	/**
	 * Alerts are created as NEW. READ is the only other status defined here.
	 */
	public static final String ALERT_STATUS_NEW = "NEW";
	public static final String ALERT_STATUS_READ = "READ";

	// The severities of alerts based on increasing priority:
	public static final String ALERT_SEVERITY_INFO = "Information";
	public static final String ALERT_SEVERITY_WARN = "Warning";
	public static final String ALERT_SEVERITY_ERROR = "Error";
	
	/**
	 * @param index - binindex of the data table item
	 */
	public AlertEntry(long index)
	{
		// This constructor sets only the bin index, for addressing an existing row in an update or
		// remove.
		super(IAlert.ALERT_NAME);
		setFieldValue(BININDEX, new Long(index));
	}
    /**
     * Creates a new alert for SystemAdmin with severity Information.
     */
    public AlertEntry()
	{
		// Defaults to an empty advisory and status NEW.
		this("SystemAdmin", ALERT_SEVERITY_INFO, "");
	}
    /**
     * Creates a new alert with the given user, severity and advisory.
     */
    public AlertEntry(String user, String severity, String advisory) {
	    super(IAlert.ALERT_NAME);
		setUsername(user);
		setSeverity(severity);
		setAdvisory(advisory);
		setStatus(ALERT_STATUS_NEW);
    }
    
	/**
	 * Removes the bin index field from this entry.
	 */
	public void removeBinIndex()
	{
		removeField(BININDEX);
	}

	public void setUsername(String userName)
	{
		setFieldValue(ALERT_USERNAME, userName);
	}
	
	public String getUsername()
	{
		return (String) getFieldValue(ALERT_USERNAME);
	}
	
    public void setStatus( String status )
    {
        setFieldValue(ALERT_STATUS, status);
    }

	/**
	 * Gets the status of the alert, can be NEW or READ currently
	 * @return - status of the alert
	 */
	public String getStatus()
	{
		return (String) getFieldValue(ALERT_STATUS);
	}

	public void setSeverity(String severity)
	{
		setFieldValue(ALERT_SEVERITY, severity);
	}
	
	public String getSeverity()
	{
		return (String) getFieldValue(ALERT_SEVERITY);
	}

	public void setAdvisory(String advisory)
	{
		setFieldValue(ALERT_ADVISORY, advisory);
	}
	
	public String getAdvisory()
	{
		return (String) getFieldValue(ALERT_ADVISORY);
	}
	
	public Object getCreated()
	{
		return getFieldValue(ALERT_TS_CREATED);
	}
	
    public void setDescription(String desc)
    {
        setFieldValue(ALERT_DESCRIPTION, desc);
    }
	
	public String getDescription()
	{
		return (String) getFieldValue(ALERT_DESCRIPTION);
	}
    
    public String getMessageId()
    {
        return (String) getFieldValue(ALERT_ID);
    }

	public Object getTimestamp()
	{
		return getFieldValue(ALERT_TS_UPDATED);
	}

	/**
	 * Need to handle timestamps differently for Oracle.
	 */
	@Override
	public Object getFieldValue(String fieldName)
	{
		// This applies to every field. Timestamps are returned as they are. On Oracle, any other
		// value goes through handleOracleTS, and if that conversion fails the raw value is
		// returned.
		Object tsObject = super.getFieldValue(fieldName);
		try
		{
			if (tsObject instanceof java.sql.Timestamp)
			{
				return (java.sql.Timestamp) tsObject;
			}
			else
			{
                if (dbAccess != null && dbAccess.mDBType != null
                        && JDBCUtil.isDB( dbAccess.mDBType, "Oracle" ) )
                {
                    return JDBCUtil.handleOracleTS(tsObject);

                }
                else
                {
                    // other databases: return the value as is
                    return tsObject;
                }
			}
		}
		catch (SQLException e)
		{
			return tsObject;
		}
	}

	/******************************************************/
	// The following are the columns to be displayed for alerts,
	// and then structure inside of the alerts table.
	/******************************************************/
	public static String ALERT_USERNAME = "USER_NAME";
	public static String ALERT_STATUS = "ALERT_STATUS";
	public static String ALERT_SEVERITY = "SEVERITY";
	public static String ALERT_ADVISORY = "ADVISORY";
    public static String ALERT_TS_CREATED = "CREATED"; 
	public static String ALERT_TS_UPDATED = "TS";
	public static String ALERT_DESCRIPTION = "DESCRIPTION";
    public static String ALERT_ID = "USER_MESSAGE_ID";

	/******************************************************/

	/**
	 * Gets the binary message from the alert as text.
	 */
	public String getBinMessageAsText()
	{
		String obj_return = null;
		InputStream binMessage = null;
		try
		{
			binMessage = (InputStream) super.getBCBinMessage();
			// Reads in 1024-character chunks, decoded with the platform default charset. Any
			// exception, including a missing message, yields null.
			InputStreamReader reader = new InputStreamReader(binMessage);
			char[] b = new char[1024];
			StringBuffer sb = new StringBuffer();
			int length = 0;
			while ((length = reader.read(b)) != -1)
			{
				sb.append(b, 0, length);
			}
			obj_return = sb.toString();
		}
		catch (Exception e)
		{
			// intentionally do nothing here
		}
		finally
		{
			if (binMessage != null)
			{
				try
				{
					binMessage.close();
				}
				catch (IOException e)
				{
				}
			}
		}
		
		return obj_return;
	}
}
