package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IContextItem;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.systems.IProxyInfo;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 *
 * This interface represents the partner profiles
 *
 */


public interface IParticipant extends IContextItem
{
    /**
     * Get the list of domain IDs
     *
     * @return The list of domain IDs
     */
    public java.lang.String[] getListOfDomainIds();

    /**
     * Enquire whether this Partner Profile is a hub host
     *
     * @return True if it is a hubhost
     */
    public boolean isHubHost();

    /**
     * Set this profile to be a hubhost
     *
     * @param isHubHost
     *            true to set this to be a hubhost
     */
    public void setHubHost(boolean isHubHost);

    /**
     * Enquire whether this Partner Profile is a template
     *
     * @return True if it is a template
     */
    public boolean isTemplate();

    /**
     * Set this profile to be a template
     *
     * @param isTemplate
     *            true to set this to be a template
     */
    public void setTemplate(boolean isTemplate);

    /**
     * Enquire whether this Partner Profile is Active
     *
     * @return True if it is Active
     */
    public boolean isActive();

    /**
     * Set this profile to be Active
     *
     * @param isActive
     *            true to set this to be Active
     */
    public void setActive(boolean isActive);

    /**
     * Get the parent organization of this participant if it is a subsidiary.
     *
     * @return the parent participant, null if the there is no parent.
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     *
     */
    public IParticipant getParentOrg();
    
    
    /**
     * 
     * Getter for the participant flavor.
     *
     * @return BCParticipantCategory
     */
   public BCParticipantCategory getFlavor();

    /**
     * 
     * Getter for the participant subcategory.
     *
     * @return BCParticipantSubCat
     */
   public BCParticipantSubCat getSubCat();
   
    /**
     * 
     * Setter for the participant subcategory.
     *
     */
   public void setSubCat(BCParticipantSubCat val);
   
    /**
     * 
     * Setter for the participant flavor.
     *
     */
   public void setFlavor(BCParticipantCategory val);


    /**
     * Sets the parent organization of this participant if it is a subsidiary.
     *
     * @param parg0 the parent participant (must not be null).
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @throws IllegalArgumentException If parg0 is null.
     *
     */
    public void setParentOrg(IParticipant parg0);

    /**
     * Get a map of the locations assigned to this participant.
     *
     * The unique identifier of each location is its location name.  A location name is unique within
     * scope of the containing Participant Profile.
     *
     * @return a Map of the locations (Map values) keyed by their name (Map keys are String type objects)
     * @see IBizLocation#getName()
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public Map getLocations();

    /**
     * Get the main location assigned to this participant.
     *
     * This is a location with the main location attribute set, else the first location will be returned.
     *
     * @return get main location if defined, else first location defined
     * @return main unique location.
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public IBizLocation getMainLocation();

    /**
     * Get a location by name from this participant
     *
     * @param name location name
     * @return the location or null if it was not found
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public IBizLocation getLocationByName(String name);

    /**
     * Adds a location to this participant.
     *
     * @param name location name
     * @return a new location with the given name
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public IBizLocation addLocation(String name);

    /**
     * Remove all the locations from this key store and the persistent location store as well.
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public void removeLocations();

    /**
     * Remove the location from this key store and the persistent location store as well.
     *
     * @param location the location to remove
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public void removeLocation(IBizLocation location);

    /**
     * Remove the location from this key store and the persistent location store as well.
     *
     * @param name of a Location inside this key store
     *
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public void removeLocationByName(String name);

    /**
     * Get the identities of the denoted type.
     *
     * @param domainTypename canonicalized name of the domain type.
     *
     * @return the list of domain identities of the denoted type
     * @throws IllegalArgumentException If domainTypename is null.
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     */
    public List getDomainId(String domainTypename);

    /**
     *
     * Method to retrieve the identities of the denoted type.
     *
     * @param domainType the Domain Type .
     * @return the list of domain identities of the denoted type
     * @throws IllegalArgumentException If domainType is null.
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     */
    public List getDomainId(IDomainType domainType);

    /**
     * Get the identities of this profile. The unique identifier of each domain ID of this profile is
     * by type and identity name.
     *
     * @return A Map with all the Domain IDs owned by this participant
     * @throws IllegalStateException if this context is not associated with an 'config' XSL context
     *         in which the store is available for backward navigation.
     * @see IStoreItem#getStore()
     */
    public Map getDomainIdentities();

    /**
     * Get the domain ID of a particular type and identity for this profile.
     *
     * @param type type name of the identity
     * @param ID the identity
     *
     * @return the matching domain id
     * @exception IllegalStateException if this object is not fully bound (e.g.
     *            it's inside an item list).
     */
    public IDomainId getDomainIdByName(String type, String ID);

    /**
     * Add a new domain ID with the specified type and identity.
     *
     * @param key type of the domain id
     * @param name the name of domain id
     *
     * @return the new domain id. 
     * 
     * @see getDomainIdentities()
     */
    public IDomainId addDomainId(IDomainType key, String name);

    /**
     * Remove all domain IDs for this particular partner Profile
     */
    public void removeDomainIdentities();

    /**
     * Remove the given domain ID from this profile and the store.
     *
     * @param parg0  domain id to remove
     */
    public void removeDomainId(IDomainId parg0);


    /**
     * Remove the given domain ID from this profile and the store.
     *
     * @param parg0 type
     * @param parg1 name
     */
    public void removeDomainIdByName(String parg0, String parg1);

    /**
     * Get a map of all credentials associated with this partner profile.
     *
     * The unique identifier of each credential defined for the trading partner is its alias name.  
     *
     * @return a map of the credentials (Map values) for this partner keyed by their alias name 
     *        			(Map keys are String type objects). 
     * @see ICredential#getAlias(). 
     * 
     */
    public java.util.Map getCredentials();

    /**
     * Get a iterator of all private keys associated with this profile.
     *
     * @return iterator for private keys
     */
    public Iterator getPrivateKeys();

    /**
     * Get an iterator of all certificates associated with this profile.
     *
     * @return iterator for public keys
     */
    public Iterator getCertificates();

    /**
     * Get a credential by the given alias.
     *
     * @param alias credential alias
     *
     * @return The credential from the store.
     *
     * @exception IllegalStateException if this object is not fully bound (e.g.
     *                it's inside an item list) or null if it was not found in the store
     */
    public ICredential getCredentialByName(String alias);

    /**
     * Associate the given credential with this particular profile.
     *
     * @param credential ICredential to be attached
     */
    public void attachCredential(ICredential credential);

    /**
     * Removes all credential associations to this particular profile.
     * This is a utility method for the PCredential class and is not meant
     * to be used by clients directly.
     *
     */
    public void detachCredentials();

    /**
     * Removes the association of the given credential object to this particular profile.
     *
     * @param credential ICredential to be detached
     */
    public void detachCredential(ICredential credential);

    /**
     * Removes the association of the credential object with the given alias to this particular
     * profile.
     *
     * @param alias of the credential
     */
    public void detachCredentialByName(String alias);

    /**
     * Get all the enabled grammars defined for this profile
     *
     * @return Map of enabled grammars.
     */
    public Map getEnabledProtocols();

    /**
     * Get the enabled grammars defined for this profile, filtered by their active flag
     *
     * @param activeFlag the active protocols are returned
     *
     * @return IEnabledProtocol objects (key is oid).
     */
    public Map getEnabledProtocols(boolean activeFlag);

    /**
     * Gets the enabled grammar with the given grammar code defined for this profile.
     * 
     * The unique identifier of enabled protocol defined for the trading partner is its grammar code 
     * and not the OID since there is at most one enabled protocol per grammar. This uniqueness is 
     * needed to construe the look up string for get/set api for the binding views
     * 
    * @param codeGrammar IProtocol grammar code
     *
     * @return enabled grammar
     */
    public IEnabledProtocol getEnabledProtocolByName(String codeGrammar);

    /**
     * Add a new grammar with the given grammar code
     *
     * @param parg0 IProtocol grammar
     *
     * @return the new enabled grammar & if one with the same grammar code exists 
     *         then return that.
     */
    public IEnabledProtocol addEnabledProtocol(IProtocolGrammar parg0);

    /**
     * Remove all the enabled grammars associated with this profile and the store.
     *
     */
    public void removeEnabledProtocols();

    /**
     * Remove a given enabled grammar from this profile.
     *
     * @param parg0 enabled grammar
     */
    public void removeEnabledProtocol(IEnabledProtocol parg0);

    /**
     * Remove a given enabled grammar from this profile by grammar code.
     *
     * @param codeGrammar grammar code
     */
    public void removeEnabledProtocolByName(String codeGrammar);

    /**
     * Returns the object that identifies the SOCKS4 Proxy that will be used by this
     * Profile
     */
    public IProxyInfo getPreferredSOCKS4Proxy();

    /**
     * Returns the object that identifies the Socks5 Proxy that will be used by this
     * Profile
     */
    public IProxyInfo getPreferredSOCKS5Proxy();

    /**
     * Returns the object that identifies the Http Proxy that will be used by this
     * Profile
     */
    public IProxyInfo getPreferredHttpProxy();

    /**
     * Returns the object that identifies the Ftp Proxy that will be used by this
     * Profile
     */
    public IProxyInfo getPreferredFtpProxy();

    /**
     * Returns the object that identifies the Smtp Proxy that will be used by this
     * Profile
     */
    public IProxyInfo getPreferredSmtpProxy();

    /**
     * Sets the object that identifies the SOCKS4 Proxy that will be used by this
     * Profile
     */
    public void setPreferredSOCKS4Proxy(IProxyInfo proxy);

    /**
     * Sets the object that identifies the SOCKS5 Proxy that will be used by this
     * Profile
     */
    public void setPreferredSOCKS5Proxy(IProxyInfo proxy);

    /**
     * Sets the object that identifies the HTTP Proxy that will be used by this
     * Profile
     */
    public void setPreferredHttpProxy(IProxyInfo proxy);

    /**
     * Sets the object that identifies the FTP Proxy that will be used by this
     * Profile
     */
    public void setPreferredFtpProxy(IProxyInfo proxy);

    /**
     * Sets the object that identifies the SMTP Proxy that will be used by this
     * Profile
     */
    public void setPreferredSmtpProxy(IProxyInfo proxy);

    /**
     * Indicates if the parent AX Component or Project is to use a Proxy at all; if
     * so, the appropriate preferredProxy properties should be referenced, else they
     * should be ignored.
     */
    public boolean getProxyUsed();

    /**
     * Indicates if the parent AX Component or Project is to use a Proxy at all; if
     * so, the appropriate preferredProxy properties should be referenced, else they
     * should be ignored.
     */
    public void setProxyUsed(boolean proxyUsed);
    
    /**
     * Get the picture of logo in trading partner details
     *
     * @return The binary data of the logo
     */
    public byte[] getTPLogoPicture();

    /**
     * Update the picture of logo in trading partner details
     *
     * @param data The binary data of the logo
     */
    public void setTPLogoPicture(byte[] data);
    /**
     * Add Partner View Info
     *
     */
    public IPartnerView addPartnerView();
 
    /**
     * Get Partner View object
     * @return The Partner View object or null if none
     */
    public IPartnerView getPartnerView();

    /**
     * Remove Partner View Info
     *
     */
    public void removePartnerView();

}
