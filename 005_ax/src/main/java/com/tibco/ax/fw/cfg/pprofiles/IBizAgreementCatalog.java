/*
 * Catalog of business agreements between pairs of participants. Agreements are added, fetched and
 * removed by their two parties. They can be listed as a raw Map, a store-item list or an iterator,
 * either in full or filtered by one counterparty name.
 */
package com.tibco.ax.fw.cfg.pprofiles;

import com.tibco.ax.fw.cfg.common.IItemCatalog;
import com.tibco.ax.fw.cfg.common.IStoreItemList;

import java.util.ListIterator;
import java.util.Map;

// Business Agreement Catalog
public interface IBizAgreementCatalog extends IItemCatalog {
	IBizAgreement addAgreement(IParticipant companyA, IParticipant companyB);
	/**
	 * Raw Map type, so the key and value types are not fixed by this interface.
	 */
	Map getAgreements();
	IStoreItemList getAgreementList();
	IStoreItemList getAgreementList(String counterPartyName);
	IStoreItemList getAgreementList(String counterPartyName, int createIfAbsent);
	ListIterator<IBizAgreement> getAgreementIterator();
	ListIterator<IBizAgreement> getAgreementIterator(String companyName);
	IBizAgreement getAgreementByParticipants(IParticipant companyA, IParticipant companyB);
	Map getAgreementsWith(IParticipant party);
	void removeAgreement(IParticipant companyA, IParticipant companyB);
}
