package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IStore;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.cfgix.ConfigIX;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

/**
 *
 * This interface represents the UI view of the partner profile store
 *
 */

public interface IPProfileStore extends IStore
{

    /**
     * Rename a participant profile
     *
     * @param parg0
     *            Participant to rename
     * @param parg1
     *            New name
     */
    public void renameProfile(IParticipant parg0, String parg1);

    /**
     * Copy a participant profile
     *
     * @param parg0
     *            profile to be copied
     * @return the newly constructed profile
     */
    public IParticipant copyProfile(IParticipant parg0);


    /**
     * Returns all participant profiles having a domain identity that starts with all or part of the given domain identity.
     * If IDomainType is specified, a restricted search on a particular domain type is carried out. Searches involving
     * canonical domain identities use canonicalized versions of said identities during the searches
     *
     * @param dtype canonical domain identity (used for search).
     * @param domain It is mandatory.
     * @param name Trading partner display name. It is not required
     * @return array of profiles
     */
     public IParticipant[] getParticipantsByDomainId(String dtype, String domain, String name);


    /**
     * Returns all participant profiles whose displayed names start with the given name and has the particular participant type
     *
     * @param name Trading partner display name. It is not required
     * @param type Trading partner type (host,partner,both, gatewayserver,…)
     * @return array of partner objects
     */
    public IParticipant[] getParticipantsByName(String name,String type);


    /** This method returns list of Active Participant objects for given gateway type
     *
     * @param gatewayType Array with the values of gateways for participant filtering.
     *  Example of the values are [“XMLCBE”, ”CommentRecord”]
     *
     * @return IParticipant collection
     */
    public IParticipant[] getParticipantsByEnabledProtocol(String[] gatewayType);


    /**
     * Returns all participant profiles having a domain identity that starts with all or part of the given domain identity.
     * If IDomainType is specified, a restricted search on a particular domain type is carried out. Searches involving
     * canonical domain identities use canonicalized versions of said identities during the searches
     *
     * @param dtype canonical domain identity (used for search).
     * @param domain It is mandatory.
     * @param name Trading partner display name. It is not required
     * @return array of profiles
     */
    public IParticipant[] getProfilesByDomainId(String dtype, String domain, String name);

    /**
     * Returns all participant profiles whose displayed names start with the given name and has the particular participant type
     *
     * @param name Trading partner display name. It is not required
     * @param type Trading partner type (host,partner,both, gatewayserver,…)
     * @return array of partner objects
     */
    public IParticipant[] getProfilesByName(String name,String type);


    /**
     * Returns a profile specified by its OID
     *
     * @param oid to be found
     *
     * @return profile
     */
    public IParticipant getProfileByOid(String oid);

    /**
     * Returns a profile specified by its canonicalizable DomainId
     *
     * @param otype   domain type for the domain id
     * @param ocanonicalizedName   name that has been canonicalized by otype
     *
     * @return single profile
     */
    public IParticipant getProfileByDomainId(String otype,String ocanonicalizedName);


    /**
     * Returns a profile specified by its canonicalizable DomainId
     *
     * @param odomainType: if null, then this method is the same as getProfileByDomainId(String,String)
     * @param ocanonicalizedName   name that has been canonicalized by otype
     *
     * @return single profile
     */
    public IParticipant getProfileByDomainId(IDomainType odomainType,String ocanonicalizedName);



    /**
     * Get profile by canonicalized Domain ID
     *
     * @param dtype
     *            The Domain ID type
     * @param canonicalizedName
     *            The canonicalized Domain ID. (must be a complete identity name)
     * @return listiterator
     */
    public ListIterator<IParticipant> getProfilesByDomainId(String dtype, String canonicalizedName);

    /**
     * Get a profile by name
     *
     * @param parg0
     *            The profile name
     * @return The profile or null if it was not found
     */
    public IParticipant getProfileByName(String parg0);

    /**
     * Get all the profiles in this store based on the category supplied.
     *
     * @param category the BCParticipantCategory of partner profile that is to be retrieved
     * for the server context.
     *
     * @return the set of profiles for the specific category requested keyed by category as the key.
     */
    public Map getProfilesByCategory(BCParticipantCategory category);

    /**
     * Gets a Map of all of the participant profiles referenced in the Participant store.
     *
     * @return A Map containing all of the participant profiles in the server store.
     */
    public Map getParticipantProfiles();

    /**
     * Gets the default local host which is typically the one used as the source of outgoing
     * documents.
     *
     * @return the default local host profile
     */
    public IParticipant getDefaultHost();

    /**
     * Returns a Map of all host profiles.
     *
     * @return all host profiles
     */
    public Map getHostProfiles();

    /**
     * Returns a Map of all partner profiles.
     *
     * @return all partner profiles
     */
    public Map getPartnerProfiles();

    /**
     * Returns a Map of all templates.
     *
     * @return all template profiles.
     */
    public Map getTemplateProfiles();

    /**
	 * Returns an object that encapsulates all available Participant Profiles that are defined within the store.
	 *
	 * @return A PAdjustableStoreItemList object which stores all Participant Profile objects.
	 */
    public com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList getParticipantProfileList();

	/**
	 * Returns a PAdjustableStoreItemList that contains Participant profiles in the store having a
	 * particular extension type.
	 *
	 * @param participantType The extension type of the Participant Profiles.
	 *
	 * @return A PAdjustableStoreItemList with only Participant Profiles of the supplied extension
	 *         type included in the list
	 */
    public com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList getParticipantProfileList(String participantType);
    
	/**
	 * Returns a PAdjustableStoreItemList that contains Participant profiles in the store having a
	 * particular extension type, Gateway.
	 *
	 * @param gatewayType The type of Gateway the Participant Profiles are associated with
	 *
	 * @return A PAdjustableStoreItemList with only Participant Profiles of the supplied extension
	 *         type included in the list
	 */
    public com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList getGatewayServerProfileList(String gatewayType);
    
    /**
	 * Returns a OIDList of Participant profiles' OIDs in the store having a
	 * particular extension type.
	 *
	 * @param participantType The extension type of the Participant Profiles. When found, it will
	 *        look for the EnableProtocol object with externalProfileName as searching key
	 * @param externalProfileName The profile name in the gateway, i.e., BW profile name
	 *
	 * @return A OIDList with only Participant Profiles of the supplied extension
	 *         type included in the list
	 */
    public OIDList getParticipantProfileList(String participantType, String externalProfileName);

    /**
    * Returns an object that encapsulates Participant Profiles that are defined within the store using the OID as the search
     * criteria.
     *
     * If the given Map of participant OIDs is null or zero-length, then all participant profiles will be returned.
     * If any entry in the Map refers to a non-existent Participant, it will be ignored. That is, it will not affect
     * any other Partner Profiles that match.
     *
     * @param participants A Map of participant OIDs to return (the value in the Map is ignored).
     * @return the participant profiles requested.
     */
    public OIDList getParticipantProfileList(java.util.Map participants);

    /**
     * Method to retrieve a list of IParticipant profile names that match the given IParticipant OIDs (restricted
     * via the given key).
     *
     * @param key one of the IParticipant OID keys for which to retrieve names.
     *
     * @return a list of Strings that represents the folder names.
     */
    public java.util.List getParticipantProfileNameList(java.util.Map key);

    /** This method returns paged list by host profile oid.
    *
    * @param hostProfileOid Id of host profile. Optional to get all profiles list
    * @param itemsPerPage Number of items per page
    * @return Partner profile item list
    */
   public com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList getParticipantProfileList(String hostProfileOid,int itemsPerPage);

   /**
    * Walks participant profiles narrowed by oSearchString, yielding typed IParticipant elements
    * one at a time. The Map, OIDList and array lookups elsewhere in this store return whole
    * collections instead. This interface does not define how the string is matched, for example by
    * prefix as in getParticipantsByName, so callers should not assume a match rule.
    */
   public ListIterator<IParticipant> getParticipantProfileIterator(String oSearchString);

   /**
    * Overload with no search string, so nothing narrows the walk. Use this for a typed iteration
    * where getParticipantProfiles would return a raw Map.
    */
   public ListIterator<IParticipant> getParticipantProfileIterator();

   /**
     * Returns a list of all Participant Profile OIDs within the store.
     *
     * @return An OIDList object.
     */
    public OIDList getParticipantOids();

    /**
	 * Returns a OIDList of Profiles within the store based on the Host Profile OID.
	 *
	 * @param hostProfileOid the OID of the Host Profile
	 * @param enabledProtocols optional enabled protocols enum value
	 *
	 * @return A OIDList object.
	 */
    public OIDList getParticipantOids(String hostProfileOid,int enabledProtocols);

    /**
     * Get the participant profile list for the supplied IParticipant OIDs.
     *
     * @param profiles is the Map of IParticipant OIDs keyed by the OID for which the participant
     * profile object is required to be retrieved.
     * @return an object that contains individual PParticipant objects in the returned map.
     */
    public com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList getPACatalogListForIds(OIDList profiles);

    /**
     * Returns a new participant profile of HOST type.
     *
     * @param parg0
     *            name of the new profile
     * @return the participant profile
     *
     */
    public IParticipant addHostProfile(String parg0, boolean isDefault);

    /**
     * Returns a new participant profile
     *
     * @param parg0
     *            name of the new profile
     * @return the participant profile
     *
     */
    public IParticipant addPartnerProfile(String parg0);

    /**
     * Returns a new participant profile of HOST type. The created profile is set to non-default. But if the current default
     * host profile doesn't exist, the new host profile will be set as default.
     *
     * @param parg0
     *            name of the new profile
     * @return the host participant profile
     *
     */
    public IParticipant addHostProfile(String parg0);

    /**
     * Returns a new participant profile
     *
     * @param parg0
     *            name of the new profile
     * @return the new AX Gateway Server profile
     *
     */
    public IParticipant addGatewayServerProfile(String parg0);

    /**
     * Returns a new subsidiary participant profile
     *
     * @param parg0
     *            name of the new subsidiary profile
     * @param parg1
     *            The parent profile
     * @return the subsidiary partner profile
     *
     */
    public IParticipant addSubsidaryProfile(String parg0, IParticipant parg1);

    /**
     * Removes the participant profile with the given name from the store.
     *
     * It is a no-op if there is no such object in the store.
     *
     * @param parg0
     *            name of the profile to be removed
     */
    public void removeProfileByName(String parg0);

    /**
     * Gets catalog of Domain Type.
     *
     * @return domain type catalog
     */
    public IDomainTypeCatalog getDomainTypeCatalog();

    /**
     * Gets catalog of Agreements
     *
     * @return agreement catalog
     */
    public IBizAgreementCatalog getBizAgreementCatalog();

    /**
     * Gets catalog of Security Information
     *
     * @return security catalog
     */
    public ISecurityInfoCatalog getSecurityInfoCatalog();

    /**
     *
     * Method to retrieve an Email Moniker associated with a particular protocol grammar, if any exists.
     *
     * @param emailAddress email address
     *
     * @return the email moniker associated with the protocol, if one exists, null otherwise
     */
    public IProtocolGrammar getProtocolFromEmailAddress(String emailAddress);

    /**
     * Method to retrieve an Email Moniker associated with a particular participant, if any exists.
     *
     * @param emailAddress email address
     *
     * @return the email moniker associated with the particular participant, if one exists, null otherwise
     */
    public IParticipant getParticipantFromEmailAddress(String emailAddress);

    /**
     * Gets catalog of Supply Chain Codes
     *
     * @return supply chain code catalog
     */
    public ISupplyCCodeCatalog getSupplyCCodeCatalog();

    /**
     * Gets catalog of Partner Classification Codes
     *
     * @return partner classification code catalog
     */
    public IPartnerCCodeCatalog getPartnerCCodeCatalog();

    /**
     * Gets catalog of Roles
     *
     * @return role catalog
     */
    public IRoleCatalog getRoleCatalog();

    /**
     * Returns the IDs of all the profiles that are using the domain type.
     *
     * @param parg0
     *            The domain type to be looked at.
     * @return the array of profile Ids.
     */
    public OIDList getProfilesUsing(IDomainType parg0);

    /**
     * Returns all of the ASTs which support FTP
     *
     * @param astExpsns
     *
     * @return the list of FTP poller configurations
     */
    public List getListOfFtpPollerConfigs(String astExpsns);

    /**
     *
     * Gets the Catalog of BizLocations.
     *
     * @return The BizLocationCatalog
     */
    public IBizLocationCatalog getBizLocationCatalog();

    /**
     *
     * Gets the Catalog of ownerOids
     *
     * @return The IDomainIdCatalog
     */
    public IDomainIdCatalog getDomainIdCatalog();

    /**
     * Imports the require data from ConfigIX and the Participant profile
     * Config IX if embedded in case of AX initial Config.
     * @param aIX Importer
     * @param desc Xi Descriptor
     * @throws B2BException for errors, Participant profile node
     */
    public void imp(ConfigIX aIX, IDesc desc) throws B2BException;

    /**
     * Imports the require data from ConfigIX
     * Config IX if embedded in case of AX initial Config.
     * @param parser Importer
     * @throws B2BException for errors
     */
    public void imp(XMLStreamReader parser) throws B2BException;

    /**
     * Imports the require data from ConfigIX and the Participant profile
     * Config IX if embedded in case of AX initial Config.
     * @param parser Importer
     * @param desc Xi Descriptor
     * @throws B2BException for errors, Participant profile node
     */
    public void imp(XMLStreamReader parser, IDesc desc) throws B2BException;

    /**
     * Export the require data for ConfigIX export.
     * @param eIX Exporter
     * @throws B2BException for errors
     */
    public void exp(ConfigIX eIX) throws B2BException;

	/**
     * Export the require data for ConfigIX export.
     * @param eIX Exporter
     * @param aProfiles profiles to be exported
     * @throws B2BException for errors
     */
    public void exp(ConfigIX eIX, IParticipant[] aProfiles) throws B2BException;

}
