package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;

/**
 * OperationBinding is the object that ties together all the actual partner-specific settings
 * concerning operations supported by AX. Those partner level things include:
 * -The exact DocExchanges involved. -The Transports one uses to send the Request documents and
 * receive the Response documents. This object also provides for the specialization of the base
 * configuration data given in the OperationInfo object of the Operation specification associated
 * with the OperationBinding. Such things as the transformation support lists and the transformation
 * files used for the action documents can be specialized using this object.
 *
 *
 */
public interface IOperationBinding extends IStoreItem
{

    /**
     * Set the operation properties to their default values
     */
    public void resetOperationProperties();

    /**
     * Set the action properties to their default values
     *
     * @param activityName name of the activity or null if the operation is idempotent and
     *                     has a single activity
     */
    public void resetActionProperties(String activityName);

    /**
     * Returns the Operation associated with this OperationBinding.
     *
     * @return The operation.
     */
    public IOperationInfo getOperation();

    /**
     * Has the OperationInfo object in this binding been overridden by the partner? The
     * OperationInfo object contains data like transformation files or support lists that a partner
     * may want to specialize.
     *
     * @return True if this business operation's OperationInfo has been overriden, false if not.
     */
    public boolean isOperationInfoOverridden();

    /**
     * Set whether or not this Operation's OperationInfo has been overridden by the partner? The
     * OperationInfo object contains data like transformation files or support lists that a partner
     * may want to specialize.
     *
     * @param parg0 flag indicating if operation info has been overridden
     */
    public void setOperationInfoOverridden(boolean parg0);

    /**
     * Has the action data for this Operation in this binding been overridden by the partner? The
     * ActionInfo object contains data like transformation files or support lists that a partner may
     * want to specialize.
     *
     */
    public boolean isActionsOverridden();

    /**
     * Set whether or not this Operation's action data has been overridden by the partner? The
     * ActionInfo object contains data like transformation files or support lists that a partner may
     * want to specialize.
     *
     * @param parg0 flag indicating if the action info has been overridden
     */
    public void setActionsOverridden(boolean parg0);

    /**
     * Has this Operation had DocExchange data overriden by the partner?
     *
     * @return True if the DocExchange object has been overridden, false if not.
     */
    public boolean isDocExOverriden();

    /**
     * Set whether or not this Operation has had DocExchange data overriden by the partner?
     *
     * @param parg0 flag indicating if the doc exchange has been overridden
     */
    public void setDocExOverridden(boolean parg0);

    /**
     * Has the Transport associated with this operation for a partner been overriden by the partner?
     *
     * @return True if the Transport has been overriden, false otherwise.
     */
    public boolean isTransportOverriden();

    /**
     * Set whether or not the Transport associated with this operation for a partner has been
     * overriden by the partner?
     *
     * @param parg0 flag indicating if the transport was overridden
     */
    public void setTransportOverridden(boolean parg0);

    /**
     * Get the path map of specializations in the OperationInfo associated with this OperationBinding.
     *
     * @return the path map of specialized operation information
     */
    public java.util.Map getOverridingOperationInfo();

    /**
     * Get the path map of specializations of the action information of this OperationBinding.
     *
     * @return the path map of specialized action information
     * @see getOverridingOperationInfo
     */
    public java.util.Map getOverridingActionInfos();

    /**
     * Get the specializations of the action information for a single action.
     *
     * @return The Map of specialized action info for that action only, keyed by path.
     * @param activityName the activity name or null if the operation is idempotent
     *                     and has one activity.
     * @see getOverridingOperationInfo
     */
    public java.util.Map getOverridingActionInfo(String activityName);

    /**
     * Add overriding operation info values at this level to override the values
     * specified at the operation level.
     *
     * @param path the element path in the configuration file (ngix)
     * @param pvalue the value overriding the value in base configuration of the
     *               operation, a string or list of strings, list of named nodes.
     *
     * @see getOverridingOperationInfo
     */
    public void setOverridingOperationInfo(String path, Object pvalue);

    /**
     * Add overriding action info that's action specific within common operation info
     * values at this level to override the values specified at the operation level.
     *
     * @param activityName the activity name (null for idempotent).
     * @param path the element path in the configuration file (ngix)
     * @param pvalue the value overriding the value in base configuration of the
     *               operation, a string or list of strings, list of named nodes.
     *
     * @see getOverridingOperationInfo
     */
    public void setOverridingActionInfo(String activityName, String path, Object pvalue);


    /**
     * Used to indicate the key that will be used for this Operation to identify inbound
     * authentication credentials; this key overrides any key from the Partner Profile's
     * EnabledProtocol that is associated with this OperationBinding.
     *
     * @param parg0 the key
     */
    public void setAuthenticationKey(IPrivateKeyCredential parg0);

    /**
     * Get the key that is used for this Operation to identify inbound authentication credentials.
     *
     * @return the key
     */
    public IPrivateKeyCredential getAuthenticationKey();

    /**
     * Set the Transport Info associated with incoming Requests for this Operation Binding; this
     * transport info will override any Transport ChannelInfo specified in the Partner Profile's
     * EnabledProtocol, and indicates a specialized route that is used for that Operation for that
     * particular Partner.
     *
     * @param parg0 the transport
     */
    public void setPrimaryTransport(IChannelInfo parg0);

    /**
     * Get the Transport Info associated with the primary Transport for a particular Operation and
     * partner.
     *
     * @return the Transport
     */
    public IChannelInfo getPrimaryTransport();

    /**
     * The Transport associated with a backup Transport for a particular Operation and partner.
     *
     * @param parg0 the backup Transport
     */
    public void setBackupTransport(IChannelInfo parg0);

    /**
     * Get the Transport associated with a backup Transport for a particular Operation and partner.
     *
     * @return the Transport
     */
    public IChannelInfo getBackupTransport();

    /**
     * Set the Transport Info associated with an error Transport for a particular Operation and
     * partner.
     *
     * @param parg0 the Transport
     */
    public void setErrorTransport(IChannelInfo parg0);

    /**
     * Get the error transport.
     *
     * @return The error Transport
     */
    public IChannelInfo getErrorTransport();

    /**
     * Get the DocExchange for outgoing Requests for this OperationBinding
     *
     * @return DocExchange the Document Exchange
     */
    public IDocExchange getOutboundDocExchange();

    /**
     * Get the DocExchange for incoming Requests for this OperationBinding
     *
     * @return DocExchange the DocExchange
     */
    public IDocExchange getInboundDocExchange();

    /**
     * Lists the enabled transports of a particular type for this Operation Binding as defined in
     * the Partner Profile's enabled protocol, which, in this case, will be the Primary Transport
     * that is used as the target of outgoing messages
     *
     * @return the Map of Primary Transport objects, keyed by OID.
     */
    public java.util.Map listPrimaryTransports();

    /**
     * Lists the enabled transports of a particular type for this Operation Binding as defined in
     * the Partner Profile's enabled protocol, which, in this case, will be the Backup Transport that is
     * used as the target of outgoing messages
     *
     * @return the Map of backup Transports, keyed by OID.
     */
    public java.util.Map listBackupTransports();

    /**
     * Lists the enabled transports of a particular type for this Operation Binding as defined in
     * the Partner Profile's enabled protocol, which, in this case, will be the Error Transports that are
     * used as the target of error messages
     *
     * @return the Map of error Transports, keyed by OID.
     */

    public java.util.Map listErrorTransports();

}
