/*
 * Declares the store of participant profiles. Lookups run by oid, name, domain id, enabled
 * protocol and e-mail address, and maps, lists and iterators split profiles by host, partner,
 * template, gateway server and category. New host, partner, gateway server and subsidiary profiles
 * are created here. The store also gives access to the domain type, agreement, security info,
 * role, location, domain id and code catalogs kept beside the profiles. Import and export follow
 * the same pattern as the other stores: read from an XML stream or a ConfigIX, and write all
 * profiles or a chosen array.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IAdjustableStoreItemList;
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

public interface IPProfileStore extends IStore
{
	void renameProfile(IParticipant profile, String name);

	IParticipant copyProfile(IParticipant profile);

	IParticipant[] getParticipantsByDomainId(String domainId, String domainType, String partnerType);

	IParticipant[] getParticipantsByName(String name, String partnerType);

	IParticipant[] getParticipantsByEnabledProtocol(String[] partnerTypes);

	IParticipant[] getProfilesByDomainId(String domainId, String domainType, String partnerType);

	IParticipant[] getProfilesByName(String name, String partnerType);

	IParticipant getProfileByOid(String oid);

	/**
	 * The two getProfileByDomainId overloads place the domain id differently, first before a
	 * partner type and second after an IDomainType, so the argument order must follow the overload
	 * chosen.
	 */
	IParticipant getProfileByDomainId(String DID, String partnerType);

	IParticipant getProfileByDomainId(IDomainType dt, String DID);

	/**
	 * Unlike the single-result forms, this returns a ListIterator over the matches for the domain
	 * id.
	 */
	ListIterator<IParticipant> getProfilesByDomainId(String DID, String partnerType);

	IParticipant getProfileByName(String name);

	/**
	 * These maps, like the lists further down, are raw types, so their key and value types are
	 * fixed only by the implementation.
	 */
	Map getProfilesByCategory(BCParticipantCategory cat);

	Map getParticipantProfiles();

	IParticipant getDefaultHost();

	Map getHostProfiles();

	Map getPartnerProfiles();

	Map getTemplateProfiles();

	IAdjustableStoreItemList getParticipantProfileList();

	IAdjustableStoreItemList getPartnerProfileList(String partnerTypeOid);

	IAdjustableStoreItemList getHostProfileList(String partnerTypeOid);

	IAdjustableStoreItemList getParticipantProfileList(String partnerTypeOid);

	IAdjustableStoreItemList getGatewayServerProfileList(String partnerTypeOid);

	OIDList getParticipantProfileList(String sortBy, String partnerTypeOid);

	/**
	 * Search criteria come as a raw Map; the same kind of map drives
	 * getParticipantProfileNameList, which returns a List rather than an OIDList.
	 */
	OIDList getParticipantProfileList(Map searchCriteria);

	List getParticipantProfileNameList(Map searchCriteria);

	IAdjustableStoreItemList getParticipantProfileList(String sortBy, int columns);

	ListIterator<IParticipant> getParticipantProfileIterator(String partnerTypeOid);

	ListIterator<IParticipant> getParticipantProfileIterator();

	/**
	 * The two addHostProfile forms differ only by the isDefaultHost argument.
	 */
	IParticipant addHostProfile(String name, boolean isDefaultHost);

	IParticipant addPartnerProfile(String name);

	IParticipant addHostProfile(String name);

	IParticipant addGatewayServerProfile(String name);

	IParticipant addSubsidaryProfile(String name, IParticipant parent);

	void removeProfileByName(String name);

	IDomainTypeCatalog getDomainTypeCatalog();

	IBizAgreementCatalog getBizAgreementCatalog();

	ISecurityInfoCatalog getSecurityInfoCatalog();

	IProtocolGrammar getProtocolFromEmailAddress(String inaddress);

	IParticipant getParticipantFromEmailAddress(String inaddress);

	ISupplyCCodeCatalog getSupplyCCodeCatalog();

	IPartnerCCodeCatalog getPartnerCCodeCatalog();

	IRoleCatalog getRoleCatalog();

	OIDList getProfilesUsing(IDomainType dt);

	List getListOfFtpPollerConfigs(String hostname);

	IBizLocationCatalog getBizLocationCatalog();

	IDomainIdCatalog getDomainIdCatalog();

	OIDList getParticipantOids();

	OIDList getParticipantOids(String sortBy, int columns);

	IAdjustableStoreItemList getPACatalogListForIds(OIDList oidlist);

	public abstract void imp(XMLStreamReader reader) throws B2BException;

	public abstract void imp(XMLStreamReader reader, IDesc desc) throws B2BException;

	public abstract void imp(ConfigIX cix, IDesc desc) throws B2BException;

	void exp(ConfigIX cix) throws B2BException;

	public abstract void exp(ConfigIX cix, IParticipant[] targetlist) throws B2BException;

}
