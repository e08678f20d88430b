package com.tibco.ax.fw.alert;

import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IJdbcInfo;
import com.tibco.ax.fw.db.AuditTransactionContext;
import com.tibco.ax.fw.db.AuditTransactionEntry;
import com.tibco.ax.fw.db.Condition;
import com.tibco.ax.fw.db.Criteria;
import com.tibco.ax.fw.db.DbAccess;
import com.tibco.ax.fw.db.DbAccessFactory;
import com.tibco.ax.fw.db.ILogAccess;
import com.tibco.ax.fw.db.Joins;
import com.tibco.ax.fw.db.Joint;
import com.tibco.ax.fw.db.TransactionEntry;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCRuntimeException;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

public class AlertDBAccess extends DbAccess implements IAlert
{
	/**
	 * Process-wide default. It is public and mutable, and setHostAlertBroadcastExpiry replaces it
	 * for all callers.
	 */
	public static Long sHostAlertBroadcastExpiry = new Long(259200L);

	/**
	 * Creates the alert DB access for the given JDBC info.
	 * 
	 * @param jdbcInfo - the JDBC info to use.
	 */
	public AlertDBAccess(IJdbcInfo jdbcInfo)
	{
		super("AlertFW", jdbcInfo);
	}
	/**
	 * Registers the alert DB accesses together with their joins.
	 */
	public static void init()
	{
		// Alert Joins
        Joins joins = new Joins();
        Joint joint = null;
		try
		{
			// BC_ALERT rows join BC_MESSAGES on the bin index, and BC_TRANSACTIONS joins
			// BC_MESSAGES on BC_TRANS_ID. Both registrations below share these joins.
			joint = new Joint("BC_ALERT",
				"BC_MESSAGES");
			joint.addCondition(TransactionEntry.BININDEX, 0,
				TransactionEntry.BININDEX);
			joins.addJoin(joint);
            joint = new Joint("BC_TRANSACTIONS",
                "BC_MESSAGES");
            joint.addCondition("BC_TRANS_ID", 0,
                "BC_TRANS_ID");
            joins.addJoin(joint);
			// Now register the DbAccess
            DbAccessFactory.registerDbAccessImpl(ALERT_NAME,
                AlertDBAccess.class.getName(), ALERT_PARAMS,
                AlertEntry.class.getName(), joins);
            // The GET registration differs only in ALERT_GET_PARAMS, which also names the
            // BC_MESSAGES_BIN table.
            DbAccessFactory.registerDbAccessImpl(ALERT_GET_NAME,
                    AlertDBAccess.class.getName(), ALERT_GET_PARAMS,
                    AlertEntry.class.getName(), joins);
		}
		catch (B2BException e)
		{
			// A registration failure becomes unchecked, so the caller of init fails.
			throw new BCRuntimeException("Error registering Alert DB Access.", e);
		}
	}

	public static void setHostAlertBroadcastExpiry(Long expiry)
	{
		sHostAlertBroadcastExpiry = expiry;
	}

	/**
	 * Provide static access method to application programmers.
	 */
	public static IAlert getAlertDBAccess() throws B2BException
	{
		IAlert alert = null;
		try
		{
			// Returns the handle registered under ALERT_NAME, not the GET variant.
			alert = (IAlert) DbAccessFactory
					.getDbAccessWithAuditJDBCHandle(ALERT_NAME);
			return alert;
		}
		catch (Exception e)
		{
			throw new B2BException("Error retreiving Alert DB Handle. ", e);
		}
	}

	/**
	 * Adds an alert with severity Information.
	 * @param ep
	 * @param operationId
	 * @param advisory - the underlying cause of the alert
	 * @param desc - just easy human reading for now
	 * @throws B2BException
	 */
    @Override
    public void addInfoAlert(IEnabledProtocol ep, String operationId, String advisory, String desc)
    throws B2BException
	{
    	addAlert(ep, operationId, AlertEntry.ALERT_SEVERITY_INFO, advisory, desc);
	}
    /**
     * Adds an alert with severity Warning.
     * @param ep
     * @param operationId
     * @param advisory - the underlying cause of the alert
     * @param desc - just easy human reading for now
     * @throws B2BException
     */
    @Override
    public void addWarnAlert(IEnabledProtocol ep, String operationId, String advisory, String desc)
    throws B2BException
    {
    	addAlert(ep, operationId, AlertEntry.ALERT_SEVERITY_WARN, advisory, desc);
	}
    /**
     * Adds an alert with severity Error.
     * @param ep
     * @param operationId
     * @param advisory - the underlying cause of the alert
     * @param desc - just easy human reading for now
     * @throws B2BException
     */
    @Override
    public void addErrorAlert(IEnabledProtocol ep, String operationId, String advisory, String desc)
    throws B2BException
    {
    	addAlert(ep, operationId, AlertEntry.ALERT_SEVERITY_ERROR, advisory, desc);
	}
    /**
     * Adds an alert of the given severity by writing an audit log entry
     * for the enabled protocol.
     * @param ep
     * @param operationId
     * @param severity
     * @param advisory - the underlying cause of the alert
     * @param desc - just easy human reading for now
     * @throws B2BException
     */
	public void addAlert(IEnabledProtocol ep, String operationId, String severity, String advisory, String desc)
					throws B2BException
	{
        // Checked before the try, so this message is not rewrapped by the catch below.
        if (ep == null)
        {
            throw new B2BException("Enabled protocol is required to insert an alert entry.");
        }
        try
        {
        	// The same generated id is used as the transaction id and the message id, which links
        	// the context to its entry.
        	String msgid = UUIDHexGenerator.newUUID();
        	String user = "SystemAdmin";
        	AuditTransactionContext context = new AuditTransactionContext();
            IParticipant pp = ep.getProfile();
            context.setInstallationName(pp
                .getItemStore().getRepository()
                .getAnonymousReader().getInstallationName());
            context.setTPName(pp.getName());
            context.setProtocolName(ep.getName());
            context.setTransactionID(msgid);
            context.setAUX1(user);
            context.setOperationID(operationId);
            AuditTransactionEntry entry = new AuditTransactionEntry();
            entry.setMessageID(msgid);
			entry.setDescription(desc);
			entry.setAux2(operationId);
            entry.setAlert(null ,severity, advisory);
			// For example, severity "Error" gives the state "ERROR ALERT CREATED".
			entry.setState(severity.toUpperCase() + " ALERT CREATED");
			entry.setStatus("COMPLETED");
            ILogAccess logAccess = DbAccessFactory.getAuditLogHandle();
            logAccess.auditLog(context, entry);


        }catch (Exception e)
        {
            // Only the cause's message is kept in the text. The original exception is not chained.
            throw new B2BException("Failed to insert "+severity +" "+ operationId +" alert for protocol " + ep.getName() +
            							" of participant " + ep.getProfile().getName() + ": " + e.getMessage());
        }
	}

	@Override
	public Vector getAlerts(Criteria criteria, int maxRecordsToRetrieve) throws B2BException
	{
		try
		{
			Vector alerts = super.retrieveTransactionEntry(criteria,
				null, maxRecordsToRetrieve);
			return alerts;
		}
		catch (B2BException e)
		{
			throw new B2BException("Error retrieving Alerts. ", e);
		}
	}

    @Override
    public Vector getAlerts(Date from, Date to, String severity,
    							String protocolName, Criteria criteria, int maxRecordsToRetrieve)
    throws B2BException
    {
        try
        {
            // Both from and to are required. A null one throws NullPointerException, which this
            // catch does not wrap.
            Date[] betweenDates = { new Timestamp(from.getTime()), new Timestamp(to.getTime()) };
            Condition dateComparison = new Condition("BC_MESSAGES." + AuditTransactionContext.TIMESTAMP, 2, betweenDates);

            if (criteria == null)
            {
                criteria = new Criteria( dateComparison );
            }
            else
            {
                // The caller's criteria object is modified in place. Reusing it adds another date
                // condition each time.
                criteria.addCondition( 1 /* AND */, dateComparison );
            }

            Vector alerts = super.retrieveTransactionEntry(criteria,
                null, maxRecordsToRetrieve);
            return alerts;
        }
        catch (B2BException e)
        {
            throw new B2BException("Error retrieving Alerts. ", e);
        }
    }

	/**
	 * Retrieves the current alert entries and returns them in a vector.
	 * If there is a problem retieving from the DB, it will throw an exception.
	 * @return Vector - of alert objects, can be empty.
	 * @throws B2BException
	 */
	@Override
	public Vector getAlerts() throws B2BException
	{
		try
		{
			Vector alerts = super.retrieveTransactionEntry();
			return alerts;
		}
		catch (B2BException e)
		{
			throw new B2BException("Error retrieving Alerts. ", e);
		}
	}

	@Override
	public void updateAlert(AlertEntry alertEntry) throws B2BException
	{
		try
		{
			Condition condition = new Condition(
				TransactionEntry.BININDEX, 0,
					alertEntry.getBinIndex());
			Criteria criteria = new Criteria(condition);
			// The criteria is built before the bin index is removed, because removal clears the
			// value the condition needs. Removal also keeps the key column out of the update and
			// changes the caller's entry.
			alertEntry.removeBinIndex();
			super.updateColumns(criteria, alertEntry);
		}
		catch (B2BException e)
		{
			throw new B2BException("Error updating Alert DB.", e);
		}
	}

	@Override
	public void remove(AlertEntry alertEntry) throws B2BException
	{
		try
		{
			Condition condition = new Condition(
				TransactionEntry.BININDEX, 0,
					alertEntry.getBinIndex());
			Criteria criteria = new Criteria(condition);
			// Same order as in updateAlert. The caller's entry loses its bin index.
			alertEntry.removeBinIndex();
			super.remove(criteria);
		}
		catch (B2BException e)
		{
			throw new B2BException("Error removing Alert DB Entry.", e);
		}
	}
}
