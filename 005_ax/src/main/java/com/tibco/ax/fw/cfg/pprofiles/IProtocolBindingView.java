package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISshPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;

/**
 *
 * This interface represents the protocol binding view.
 *
 */
public interface IProtocolBindingView extends IStoreItem
{

    /**
     * Checking whether or not the properties override the base
     *
     * @return the boolean flag of overridding the base settings.
     */
    public boolean isOverrideBase();

    /**
     * Set the property overriding flag
     *
     * @param parg0 flag of property overridding
     */
    public void setOverrideBase(boolean parg0);

    /**
     * Set the property values to default
     */
    public void resetProperties();

    /**
     * Get the partner profile for this particular binding.
     *
     * @return the partner profile.
     */
    public IParticipant getProfile();

    /**
     * Get the profile.
     *
     * @param parg0 If true, get the host profile, otherwise get the partner profile.
     *
     * @return the profile
     *
     */
    public IParticipant getProfile(boolean parg0);

    /**
     * Get a map of all the properties.
     *
     * @return Map of all of this element's properties keyed by its name.
     */
    public java.util.Map getProperties();

    /**
     * Gets the property with the given name.
     *
     * @param parg0 property name
     *
     * @return The property
     */
    public IPropertyValue getPropertyByName(String parg0);

    /**
     * The time intervals during which documents can be transmitted or received.
     *
     * @return The ISchdTransmissionsInfo object
     */
    public ISchdTransmissionsInfo getSchdTransmissionsInfo();


  /**
     * Set the partner classification code.
     *
     * @param parg0 The new partner classification code
     */
    public void setPartnerClassificationCode(IPartnerCCode parg0);

    /**
     * Get the partner classification code.
     *
     * @return The partner classification code.
     */
    public IPartnerCCode getPartnerClassificationCode();

    /**
     * Set the supply chain code.
     *
     * @param parg0 The new supply chain code.
     */
    public void setSupplyChainCode(ISupplyCCode parg0);

    /**
     * Get the supply chain code.
     *
     * @return The supply chain code.
     */
    public ISupplyCCode getSupplyChainCode();

    /**
     * Get the protocol binding associated with this view.
     *
     * @return The parent binding object
     *
     * @throws IllegalStateException if this object is not bound (e.g. it is inside a item list).
     */
    public IProtocolBinding getBinding();

    /**
     * Gets the domain identity associated with this enabled protocol to use as a default
     *
     *
     * @return IDomainId the default Domain Id which corresponds only to a DomainType of duns, AS2 or SWIFT,
     *            and must be an identity associated with this particular Trading Partner. If none has been set
     *            for this Enabled Protocol, then a new empty object will be returned; this object will, however,
     *            not be associated with the store, such that changes to it's contents are NOT possible.
     */
    public IDomainId getDomainIdentity();

    /**
     * Gets the domain identity associated with this enabled protocol to use as a default
     *
     *
     * @return IDomainId the default AS2 Domain Id which corresponds only to a DomainType of AS2,
     *            and must be an identity associated with this particular Trading Partner. If none has been set
     *            for this Enabled Protocol, then a new empty object will be returned; this object will, however,
     *            not be associated with the store, such that changes to it's contents are NOT possible.
     */
    public IDomainId getAS2DomainIdentity();

    /**
     * Get the primary transport
     *
     * @return the primary transport
     */
    public IChannelInfo getPrimaryTransport();

    /**
     * Get the backup transport
     *
     * @return the backup transport
     */
    public IChannelInfo getBackupTransport();

    /**
     * Get the error transport
     *
     * @return IChannelInfo the error transport
     */
    public IChannelInfo getErrorTransport();
    
    /**
     * 
     * Get the reply transport.
     *
     * @return IChannelInfo the reply channel object
     */
    
    public IChannelInfo getReplyTransport();

    /**
     * Invoke an operation with this particular binding.
     *
     * @param parg0 the operation to add.
     *
     * @return the new operation with this particular binding.
     */
    public IOperationBinding addOperationToInvoke(IOperationInfo parg0);

    /**
     * Returns all operations associated with this particular binding.
     *
     * @return The Map of all operation bindings for this binding.
     */
    public java.util.Map getAllOperations();

    /**
     * Gets all operations associated with this particular binding filtered by default
     * setting and whether or not they're invoked or received.  This includes the attributes
     * that specify whether sync or async operations are to be used.
     *
     * @param parg0 Whether or not the list is to be filtered by the default property
     *              or not.  If this is TRUE, only operations marked as default will
     *              be returned.
     * @param parg1 Whether or not you're looking for invoked operations
     *
     * @return The Map of all bindings filtered by the above.
     */
    public java.util.Map getAllOperations(boolean parg0, boolean parg1);

    /**
     * Gets all operations associated with this particular binding that are
     * identified by their path.
     *
     * @param parg0 The path to the operation
     *
     * @return The operation associated with the path
     */
    public IOperationBinding getOperationByPath(String parg0);

    /**
     * This removes an operation which is invoked by this profile
     *
     * @param parg0 path to reference operation info.
     */
    public void removeOperationByPath(String parg0);

    /**
     * This removes an operation which is invoked by this profile
     *
     * @param parg0 The operation
     */
    public void removeOperation(IOperationBinding parg0);

    /**
     * Returns all the transports associated to this particular binding.
     *
     * @return The Map of channels (transports with business specific settings)
     *         The keys are the corresponding OIDs of the ChannelInfos.
     */
    public java.util.Map getInboundTransports();

    /**
     * Returns the transports associated with this particular binding that are
     * enabled for receipt of messages by the active agreement's security type.
     *
     * @return The Map of valid received transport objects for this binding; the keys are the
     *         corresponding OIDs of the ChannelInfos.
     */
    public java.util.Map getAllowedInboundTransports();

    /**
     * Gets a specific channel based on its type.
     *
     * @param parg0 the type to search
     *
     * @return the channel.
     */
    public IChannelInfo getInboundTransportByType(BCTransportType parg0);

    /**
     * This should return a DocumentExchange for outgoing Requests for this Cooperating Party.
     *
     * @return the document exchange for outgoing requests.
     */
    public IDocExchange getOutboundDocExchange();

    /**
     * Technically, this shall return a DocumentExchange for incoming Requests for this Cooperating
     * Party.
     *
     * @return the document exchange for incoming requests.
     */
    public IDocExchange getInboundDocExchange();

    /**
     * Sets the domain identity associated with this enabled protocol to use as a default
     *
     *
     * @param parg0 Domain Id which corresponds only to a DomainType of duns or SWIFT,
     *            and must be an identity associated with this particular Trading Partner. The
     *            identity must be specified, as must be its associated domain type. If this
     *            Enabled Protocol already has a default set, and the new Domain Id is valid
     *            (the trading partner owns the identity, and the domain type is valid for
     *            this method), then the pre-existing default object will be replaced.
     */
    public void setDomainIdentity(IDomainId parg0);

    /**
     * Sets the AS2 domain identity associated with this enabled protocol to use as a default
     *
     *
     * @param parg0 Domain Id which corresponds only to a DomainType of AS2 and must be an identity associated
     *            with this particular Trading Partner. The identity must be specified, as must be its associated
     *            domain type. If this Enabled Protocol already has a default set, and the new Domain Id is valid
     *            (the trading partner owns the identity, and the domain type is valid for
     *            this method), then the pre-existing default object will be replaced.
     */
    public void setAS2DomainIdentity(IDomainId parg0);

    /**
     * Set the Primary Transport for this operation; there must be a rollup Enabled Transport
     * objects within the enabled protocol - this call does not take care of adding that to the EP.
     *
     * @param parg0 Transport to associate with this Enabled Protocol.
     */
    public void setPrimaryTransport(IChannelInfo parg0);

    /**
     * Set the Backup Transport for this operation; there must be a rollup Enabled Transport
     * objects within the enabled protocol - this call does not take care of adding that to the EP.
     *
     * @param parg0 Transport to associate with this Enabled Protocol.
     */
    public void setBackupTransport(IChannelInfo parg0);

    /**
     * Set the Error Transport for this operation; there must be a rollup Enabled Transport
     * objects within the enabled protocol - this call does not take care of adding that to the EP.
     *
     * @param parg0 Transport to associate with this Enabled Protocol.
     */
    public void setErrorTransport(IChannelInfo parg0);
    
    /**
     * 
     * Sets the Reply Transport for this operation.
     *
     * @param parg0 Channel info object
     */
    
    public void setReplyTransport(IChannelInfo parg0);

    /**
     * Lists the enabled transports of a particular type for this Operation Binding as defined in
     * the Partner Profile's enabled grammar, which, in this case, will be the Primary Transport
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

    /**
     * Lists the enabled transports of a particular type for this Operation Binding as defined in
     * the Partner Profile's enabled protocol, which, in this case, will be the Reply Transports that are
     * used as the target of reply messages
     *
     * @return the Map of reply Transports, keyed by OID.
     */
    public java.util.Map listReplyTransports();

    /**
     * Sets the private key associated with this enabled protocol for use in inbound authentication.
     *
     *
     * @param parg0 the Private Key for this Enabled Protocol
     */
    public void setAuthenticationKey(IPrivateKeyCredential parg0);

    /**
     * Sets the SSH private key associated with this enabled protocol
     *
     *
     * @param parg0 Private key to associate with this Enabled Protocol.
     */
    public void setSshAuthenticationKey(ISshPrivateKeyCredential parg0);

    /**
     * Gets the private key associated with this enabled protocol
     *
     *
     * @return the private key for this Enabled Protocol
     */
    public IPrivateKeyCredential getAuthenticationKey();

    /**
     * Gets the SSH private key associated with this enabled protocol
     *
     *
     * @return ISshPrivate key for this Enabled Protocol
     */
    public ISshPrivateKeyCredential getSshAuthenticationKey();
    
    /**
     * Sets the certificate credential associated with this enabled protocol to use for third-party tunnel endpoint authentication
     *
     * @param parg0 Certificate Credential object whose public key is associated with this Enabled Protocol.  Once set, it is
     *  required by the Tunnel Endpoint methods.
     */
    public void setRemoteServerCredential(ICertificateCredential parg0);

    /**
     * Gets the certificate credential associated with this enabled protocol to use for third-party tunnel endpoint authentication
     *
     *
     * @return ICertificateCredential object whose public key is associated with this Enabled Protocol.  If not previously set,
     *  the object returned is empty (and thus, cannot be set by this object as it is not bound to a store).
     */
    public ICertificateCredential getRemoteServerCredential();

}
