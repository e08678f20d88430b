package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.ITransportsContainer;
import com.tibco.ax.fw.cfg.common.IXmlFragList;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.opns.IRole;

import java.util.List;
import java.util.Map;

/**
 * An EnabledGrammar determines the exchange protocol that a particular
 * Partner must follow. Each profile that represents a trading partner
 * will therefore have to have at least one Enabled Grammar (usually the default)
 * defined. In addition to determining what exchange protocol the partner will
 * follow, the Enabled Grammar also allows for some system configuration:
 * -gives a way to override the roles involved. -allow for default values for
 * document exchanges. -allow for default values for a service profile. -Store
 * information specific to the protocol such as grammar specific encryption and
 * signature information, RosettaNet specific contact information.
 * 
 * 
 */
public interface IEnabledProtocol extends IStoreItem, ITransportsContainer
{

    /**
     * Set the protocol properties to their default values
     */
    public void resetProtocolProperties();

    /**
     * Set the STI properties to their default values
     */
    public void resetSTIProperties();

    /**
     * Make this IEnabledProtocol active. You can enable only one protocol for
     * a particular partner.
     * 
     */
    public void setActive(boolean parg0);

    /**
     * Enquire whether this protocol is the enabled protocol for the
     * partner.
     * 
     * @return TRUE of this is the enabled protocol, FALSE otherwise
     */
    public boolean isActive();

    /**
     * Set the partner classification code.
     * 
     * @param parg0
     *            The new partner classification code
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
     * @param parg0
     *            The new supply chain code.
     */
    public void setSupplyChainCode(ISupplyCCode parg0);

    /**
     * Get the supply chain code.
     * 
     * @return The supply chain code.
     */
    public ISupplyCCode getSupplyChainCode();

    /**
     * Set the header protection key
     * 
     * @param parg0
     *            The new private key
     */
    public void setHeaderProtectionKey(IPrivateKeyCredential parg0);

    /**
     * Get the header protection key. This is used to protect information specific to the protocol,
     * such as public tracking ids.
     * 
     * @return The header protection key.
     */
    public IPrivateKeyCredential getHeaderProtectionKey();

    /**
     * Get the properties for this EnabledProtocol
     * 
     * @return A Map consisting of all PropertyValue objects
     */
    public Map getProperties();

    /**
     * Get a specific property by name
     * 
     * @param parg0
     *            Property name to return
     * @return The property value or null if none matched
     */
    public IPropertyValue getPropertyByName(String parg0);

    /**
     * Schedule transmissions time
     * 
     * @return The ISchdTransmissionsInfo object
     */
    public ISchdTransmissionsInfo getSchdTransmissionsInfo();

    /**
     * Get profile for this enabled protocol
     * 
     * @return The profile
     */
    public IParticipant getProfile();

    /**
     * Get the grammar object
     * 
     * @return the grammar object
     */
    public IProtocolGrammar getGrammar();

    /**
     * Returns the role bindings for this enabled protocol.
     * 
     * @return The Map of role bindings
     */
    public Map getRoleBindings();

    /**
     * Returns the role bindings for this enabled protocol by role name
     * 
     * @return The role binding
     */
    public IRoleBinding getRoleBindingByName(String parg0);

    /**
     * Add a role binding to this enabled protocol.
     * 
     * @param parg0
     *            Role to be added.
     * @return The new role binding
     */
    public IRoleBinding addRoleBinding(IRole parg0);

    /**
     * Remove all role bindings
     */
    public void removeRoleBindings();

    /**
     * Remove a role binding by name.
     * 
     * @param parg0
     *            Role name to be removed.
     */
    public void removeRoleBindingByName(String parg0);

    /**
     * Remove a rolebinding.
     * 
     * @param parg0
     *            Rolebinding to be removed.
     */
    public void removeRoleBinding(IRoleBinding parg0);

    /**
     * Set the domain identity this protocol will use a defaults.
     * 
     * @param parg0
     *            the new domain Id
     */
    public void setDefaultDomainId(IDomainId parg0);

    /**
     * Return the domain identity this protocol will use as default.
     * 
     * @return the default domain id, or empty object if none has been set.
     */
    public IDomainId getDefaultDomainId();

    /**
     * Set the AS2 specific domain identity this protocol will use a defaults.
     * 
     * @param parg0
     *            the new domain Id
     */
    public void setDefaultAS2DomainId(IDomainId parg0);

    /**
     * Return the AS2 specific domain identity this protocol will use as default.
     * 
     * @return the default domain id, or empty object if none has been set.
     */
    public IDomainId getDefaultAS2DomainId();

    /**
     * Set the DUNS specific domain identity this protocol will use a defaults.
     * 
     * @param parg0
     *            the new domain Id
     */
    public void setDefaultDunsDomainId(IDomainId parg0);

    /**
     * Return the DUNS specific domain identity this protocol will use as default.
     * 
     * @return the default domain id, or empty object if none has been set.
     */
    public IDomainId getDefaultDunsDomainId();

    /**
     * Set the allowable inbound email monikers
     * 
     * @param parg0
     *            the list of allowable monikers (colon separated)
     */
    public void setInboundEmailMonikers(String parg0);

    /**
     * Return the inbound email monikers that are associated with this Enabled
     * Protocol
     * 
     * @return the list of email monikers
     */
    public String getInboundEmailMonikersAsString();

    /**
     * Return the inbound email monikers as an array
     * 
     * @return the list of email monikers or an array with the length
     *         of 0 if none is set
     */
    public String[] getInboundEmailMonikers();

    /**
     * Remove the given email moniker if it exists from the inbound list
     * 
     * @param parg0
     *            the email moniker to remove if it's in the list.
     */
    public void removeInboundEmailMoniker(String parg0);

    /**
     * Method to retrieve the list of IParticipant Profiles Names for which at least one of the
     * given IProtocolGrammar OIDs matches the list associated with this Enabled Protocol object.
     * 
     * @param grammars Map of Protocol Grammar objects to match against.
     * 
     * @return A list of IParticipant Profile names that matched the given Grammars.
     */
    public List getParticipantProfileNameList(Map grammars);

    /**
     * Returns array specific to any Enabled Protocol props
     * that is needed to determine the values for all of the Authentication Identities
     * requested by the graphical client.
     */
    public Object[] getAuthenticationIdentityMap();

    /**
     * Returns an array of AX Component Credential frag lists, each of which is
     * associated with a particular AX Component Credential type (i.e. Local Host, Local Server).
     * If the client supplies a Map of Credential types to select, then only Certificates of those particular types
     * will be returned in the arrays.
     * A list will be returned for every type under which a Credential is bound to this component, such that
     * even lists which are empty will be returned for any Credential types chosen in the Map, but for which no
     * actual Credentials are bound to any AX Component of this type.
     *
     */
    public Object[] getCertificateLists(Map componentCertificates);

    /**
     * Returns an array of AX Component Protocol Endpoint Transport frag lists, each of which is
     * associated with a particular AX Component Protocol Endpoint Bindings.
     * If the client supplies a Map of Protocol Bindings to select, then only Transports from those particular
     * Protocol Bindings will be returned in the arrays.
     * A list will be returned for every Protocol Binding of this Enabled Protocol, such that
     * even transport lists which are empty will be returned for any Protocol Bindings chosen in the Map, but for which
     * no actual Transports are bound to any AX Component of this protocol binding.
     */
    public Object[] getTransportListByProtocol(Map chosenBindings);

    /**
     * Method to retrieve an XML Fragment List that represents this partner's enabled protocol and all
     * of its related objects: transports, credentials, etc...
     *
     * @return A fragment of the partner's Eprotocol in XML representation.
     */
    public IXmlFragList getProtocolFragList();
}
