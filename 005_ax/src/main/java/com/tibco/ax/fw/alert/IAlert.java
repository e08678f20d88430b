package com.tibco.ax.fw.alert;

import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.util.B2BException;

import java.util.Date;
import java.util.Vector;

/**
 * 
 * 
 * Interface for Alert database entries.
 * It gives the ability to get, add, and remove 
 * Alerts.
 */
public interface IAlert 
{
	/**
	 * Must equal the name AlertDBAccess passes to DbAccess, because the factory and the entries
	 * both look up this name.
	 */
	public static final String ALERT_NAME = "AlertFW";
	public static final String ALERT_GET_NAME = "AlertFW_GET";
    public static final String ALERT_TABLENAME = "BC_ALERT";

    public static final String UPDATED_DEF_IDENTITY = "Alert/DefaultDomainIdentity";
    public static final String UPDATED_DEF_SIGNER = "Alert/DefaultDocExchangeSigner";
    public static final String UPDATED_DEF_DECRYPTER = "Alert/DefaultDocExchangeDecrypter";
    public static final String UPDATED_SSL_DECRPYTER = "Alert/DefaultSSLDecrypter";

	/**
	 * The first slot is the table name. The GET variant differs only in naming BC_MESSAGES_BIN in
	 * the third slot.
	 */
	public static final String[] ALERT_PARAMS =
	{
           ALERT_TABLENAME,
           null,
           null,
           null,
           null,
           null,
           null,
           null,
           null
    };
	
	public static final String[] ALERT_GET_PARAMS =
	{
           ALERT_TABLENAME,
           null,
           "BC_MESSAGES_BIN",
           null,
           null,
           null,
           null,
           null,
           null
    };

	/**
	 * Returns every alert entry without a limit. The result can be empty.
	 */
	public Vector getAlerts() throws B2BException;
	
	/**
	 * 
	 * @param from
	 * @param to
	 * @param severity  Can be null
	 * @param protocolName  Can be null
	 * @param criteria
	 * @param maxRecordsToRetrieve
	 * @return Vector
	 * 
	 */
    public Vector getAlerts(Date from, Date to, String severity, String protocolName, Criteria criteria, int maxRecordsToRetrieve) throws B2BException;
    
    public Vector getAlerts(Criteria criteria, int maxRecordsToRetrieve) throws B2BException;
    
	public void updateAlert(AlertEntry alertEntry) throws B2BException;
	
	public void remove(AlertEntry alertEntry) throws B2BException;
	
	/**
	 * Adds an alert with severity Information.
	 * 
	 * @param ep
	 * @param operation
	 * @param advisory
	 * @param desc
	 * @throws B2BException
	 * 
	 */
    public void addInfoAlert(IEnabledProtocol ep, String operation, String advisory, String desc)
    throws B2BException;

    public void addWarnAlert(IEnabledProtocol ep, String operation, String advisory, String desc)
    throws B2BException;

    public void addErrorAlert(IEnabledProtocol ep, String operation, String advisory, String desc)
    throws B2BException;
}
