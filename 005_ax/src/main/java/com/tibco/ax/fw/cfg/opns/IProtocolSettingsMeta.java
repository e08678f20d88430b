package com.tibco.ax.fw.cfg.opns;

import com.tibco.ax.fw.cfg.common.BCAuthenticationMode;
import com.tibco.ax.fw.cfg.common.BCTransportType;

/**
 * Protocol-level settings and flags. Many getters have matching setters, but several are read-only
 * in this interface.
 */
public interface IProtocolSettingsMeta {
    /**
     * Descriptions and codes of allowed access rights have separate setters, so each array is
     * replaced on its own.
     */
    public String[] getAllowedAccessRightsDesc();

    public void setAllowedAccessRightsDesc(String[] desc);

    public void setAllowedAccessRights(String[] codes);

    public String[] getAllowedAccessRights();

    /**
    * Returns false if only those options which have been explicitly allowed
    * are to be allowed e.g. for Rosetta Net.
    * @return boolean false if only allowed options to be allowed
    */
    public boolean isAllowAllOpsByDefault();

    public boolean canSupportBizAgreement();

    public boolean isBindable();

    public IProtocolGrammar getGrammar();

    /**
     * getName and getDisplayName are separate values with separate setters.
     */
    public String getName();

    public void setName(String protocolName);

    public boolean isShadowDualityTestSupported();

    /**
    * Returns true or false depending on whether a Out File poller should
    * be setup up for this protocol.
    * @return boolean true if poller should be setup, false otherwise
    */
    public boolean outboundFilePollerEnabled();

    public boolean canShowInterfaceDefinitions();

    /**
     * The non-plural form is read through getTransactionDisplayName.
     */
    public String getTransactionDisplayNamePlural();

    /**
    * Returns the label for the primary transport for the protocol.
    * @return String containing the primary transport label
    */
    public String getPrimaryTransportLabel();

    /**
    * Returns the label for the backup transport for the protocol.
    * @return String containing the backup transport label
    */
    public String getBackupTransportLabel();

    /**
    * Returns the label for the error transport for the protocol.
    * @return String containing the error transport label
    */
    public String getErrorTransportLabel();

    public void setTransactionDisplayNamePlural(String value);

    /**
     * Resendable states and the full state list come back as separate arrays, and neither has a
     * setter here.
     */
    public String[] getResendableTransactionStates();

    public String[] getTransactionStates();

    /**
      * Returns true if the protocol supports encryption policy for doc. exchanges.
      * @return boolean true or false depending on whether protocol supports or not.
      */
    public boolean isEncryptionSupported();

    /**
      * Set to true if the protocol supports encryption policy for doc. exchanges.
      */
    public void setEncryptionSupport(final boolean support);

    /**
      * Returns true if the protocol supports authentication policy for doc. exchanges.
      * @return boolean true or false depending on whether protocol supports or not.
      */
    public boolean isAuthenticationSupported();

    /**
      * Sets to true if the protocol supports authentication policy for doc. exchanges.
      */
    public void setAuthenticationSupport(final boolean support);

    /**
      * Returns the mode of authentication supported for doc. exchanges.
      * @return ;<code>C</code> or <code>CUSTOM</code> if Custom mode.
      */
    public BCAuthenticationMode getAuthenticationMode();

    /**
      * Sets the mode of authentication supported for doc. exchanges.
      */
    public void setAuthenticationMode(final BCAuthenticationMode mode);

    /**
      * Returns the name of protocol.
      */
    public String getDisplayName();

    public void setDisplayName(final String displayName);

    /**
      * Returns true if the Transactions can be overrided for interaction with partners.
      * @return boolean "true" if can be override, "false" otherwise.
      */
    public boolean canOverrideTransactions();

    /**
      * Sets value indicating that the Transactions can be changed for interaction with partners.
      * @param override.
      */
    public void setOverrideTransactions(final boolean override);

    /**
      * Returns true if the Actions can be overrided.
      * @return boolean "true" if can be override, "false" otherwise.
      */
    public boolean canOverrideActions();

    /**
      * Sets value indicating that the Actions can be changed.
      * @param override.
      */
    public void setOverrideActions(final boolean override);

    /**
      * Returns true if the captured Host Transports can be overrided
      * for Partner initiated Operations.
      * @return boolean "true" if can be override, "false" otherwise.
      */
    public boolean canOverrideTransportsForPartnerInitOps();

    /**
      * Returns true if the captured Host Transports can be overrided
      * for Host initiated Operations.
      * @return boolean "true" if can be override, "false" otherwise.
      */
    public boolean canOverrideTransportsForHostInitOps();

    /**
      * Returns whether the document security can be overrided for
      * interaction with partners.
      * @return boolean "true" if can be override, "false" otherwise.
      */
    public boolean canOverrideDocSecurity();

    /**
     * Document security override has a setter. The two transport override checks above do not.
     */
    public void setOverrideDocSecurity(final boolean override);

    /**
      * Returns the label to be used within the CC for domains.
      * Example: "Tenants"
      */
    public String getDomainLabel();

    public void setDomainLabel(final String label);

    /**
     * Returns the name of Cancel action that cancels a document in queue.
     */
    public String getQueueCancelLabel();

    /**
     * Returns the name of Send Now action that resends a document in queue.
     */
    public String getQueueSendLabel();

    /**
      * Returns the label to be used within the CC for identities.
      * Example: "Tenant Identities"
      */
    public String getIdentityLabel();

    public void setIdentityLabel(final String label);

    /**
     * Pairs with setDefaultDomainIdentity, which takes the required flag.
     */
    public boolean isDefaultDomainIdentityRequired();

    public void setDefaultDomainIdentity(final boolean required);

    /**
     * Returns list of Transaction statuses that are logged in the system log.
     * @return list of statuses
     */
    public String[] getSystemLogTransactionStatuses();

    public void setSystemLogTransactionStatuses(String[] statuses);

    public boolean isMsgDigestAlgoSupported();

    public void setMsgDigestAlgoSupport(boolean support);

    /**
     * Participant availability has a setter. Host and partner availability are read-only here.
     */
    public boolean isAvailableInParticipant();

    public boolean isAvailableInHost();

    public boolean isAvailableInPartner();

    public boolean supportsNAESB();

    public boolean supportsCAQH();

    public void setAvailableInParticipant(boolean newval);

    public boolean isRolesSupported();

    public boolean isExternalUsersSupported();

    public boolean isTCMExternalUsers();

    public boolean isSFEmailNotifySupported();

    public boolean isSFEmailNotifyTransactionOverrideSupported();

    /**
     * Success and error terminating statuses are replaced as whole arrays, not edited one entry at
     * a time.
     */
    public void setSuccessTerminatingStatusList(String[] newList);

    public String[] getSuccessTerminatingStatusList();

    public void setErrorTerminatingStatusList(String[] newList);

    public String[] getErrorTerminatingStatusList();

    public void setRolesSupport(boolean supported);

    public String getTransactionDisplayName();

    public void setTransactionDisplayName(final String displayName);

    public boolean isBizLocationIDSupported();

    public boolean isScheduledTransmissionSupported();

    /**
     * Audit, NR and message queue logging each have an enable check and a setter that takes a
     * boolean.
     */
    public boolean isAuditLogEnabled();

    public void setAuditLogging(boolean loggingEnabled);

    public boolean isNRLogEnabled();

    public void setNRLogging(boolean loggingEnabled);

    public boolean isMessageQueueLogEnabled();

    public void setMessageQueueLogging(boolean loggingEnabled);

    /**
    * Returns protocol version i.e.
    * 1.) shared, 2.) version specific, none for all
    * @return String protocol version
    */
    public String getProtocolVersionAsString();

    /**
    * Returns true if Binding Modifiers are enabled for the protocol.
    * @return boolean true if binding modifiers are enabled
    */
    public boolean isBindingModifiersEnabled();

    public void setBindingModifiers(boolean bindingModifiersEnabled);

    public boolean isDomainIdentitiesSupported();

    /**
     * Returns whether AS2 Domain Identity specific fields should be visible to the UI.
     */
    public boolean isAS2DomainIdsSupported();

    /**
     * Sets domain identity support. The separate AS2 check above has no setter.
     */
    public void setDomainIdentitiesSupport(boolean identitiesEnabled);

    public boolean isEmailMonikerSupported();

    public boolean canSupportPrimaryTransport();

    public boolean canSupportBackupTransport();

    public boolean canSupportErrorTransport();

    public boolean canSupportSupplyChainCodes();

    public boolean canTerminateTransactions();

    public void setTerminateTransactions(boolean canTerminate);

    /**
     * isInboundTransportAllowed below is a separately declared check with the same parameter type.
     */
    public boolean isTransportAllowedForInbound(BCTransportType type);

    public boolean isTransportAllowed(BCTransportType type);

    /**
     * Supported and allowed inbound transports are each set as a whole array of BCTransportType.
     */
    public BCTransportType[] getSupportedTransports();

    public void setSupportedTransports(BCTransportType[] transports);

    /**
     * FTP inbound has its own check besides the general per-type inbound checks.
     */
    public boolean isInboundFTPAllowed();

    public boolean isInboundTransportAllowed(BCTransportType type);

    public BCTransportType[] getAllowedInBoundTransports();

    public void setAllowedInBoundTransports(BCTransportType[] transportTypes);

    public boolean isCollaborationSupported();

    public void setCollaborationSupport(boolean override);

    public boolean isCollabebXMLCompliant();

    public void setCollabebXMLCompliant(boolean override);

    /**
    * Returns the collaboration display name.
    * @return String collaboration display name
    */
    public String getCollaborationDisplayName();

    public void setCollaborationDisplayName(String collaborationDisplayName);

    /**
    * Returns the classname of the GUIFactory that is able to
    * check/edit the protocol settings.
    * @return String class name
    */
    public String getGUICheckerClassname();

    /**
    * Returns runtime extension class name of this protocol settings.
    * @return String class name
    */
    public String getRuntimeExtensionClass();

    /**
     * Runtime extension, host binding and TP binding classes are stored as class name strings, not
     * Class objects.
     */
    public void setRuntimeExtensionClass(String classname);

    /**
    * Returns name of the protocol host binding class.
    * @return String classname
    */
    public String getProtocolHostBindingClassName();

    public void setProtocolHostBindingClassName(String className);

    /**
    * Returns name of the protocol Trading Partner binding class.
    * @return String classname
    */
    public String getProtocolTPBindingClassName();

    public void setProtocolTPBindingClassName(String className);

    /**
     * This pair drops the ClassName suffix used by the other setters, yet it also takes a class
     * name.
     */
    public void setAddEventHandler(String className);

    public String getAddEventHandler();

    /**
     * Streaming payload has four separate checks: can accept, always want, can create and always
     * create.
     */
    public boolean canAcceptStreamingPayload();

    public boolean alwaysWantStreamingPayload();

    public boolean canCreateStreamingPayload();

    public boolean alwaysCreateStreamingPayload();

    public boolean isAllowPgpInboundPassThrough();

    public boolean isUserSignatureSupported();

    public boolean hideSigningAlgorithm();

    public boolean hideEncryptionAlgorithm();

    public boolean signingKeyNotSupported();

    public boolean encryptionCertNotSupported();

    public boolean verificationCertNotSupported();

    public boolean supportsOnlyProtocolProperties();
}
