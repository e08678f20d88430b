/*
 * Manages the store catalog of business agreements, each linking two participants. New agreements
 * are stored under a name built from both participants, then given partners and an "A-B" display
 * name from the two company names. Lookups work either over stored item ids and names (the
 * filtered, sorted list), through a store query on the two company oid properties, or through a
 * list iterator that filters company names lazily as it walks the catalog's item oids.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IStoreItemList;
import com.tibco.ax.fw.cfg.common.IUserAuthContext;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.OIDNameMap;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.MiscUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.StringUtils;

/**
 * Catalog whose items are OmBizAgreement objects, as set by the moniker passed to the superclass
 * constructor.
 */
public class OmBizAgreementCatalog extends OmItemCatalog implements
		IBizAgreementCatalog {

	public final static String CID = "BizAgreementCatalog";

	public OmBizAgreementCatalog(SOStore store) {
		super(store, OmBizAgreement.getGlobalMoniker());
	}

	@Override
	public IBizAgreement addAgreement(IParticipant pa, IParticipant pb) {
		// The item name comes from OmBizAgreement.formName, so getAgreementByParticipants and
		// removeAgreement must use the same participant order to find this agreement again.
		OmBizAgreement ba = (OmBizAgreement) addItem(OmBizAgreement.formName(pa, pb));
		OmUtil.os(sos().ss());
		// do set ups
		ba.setPartners((OmParticipant) pa, (OmParticipant) pb);
		// With company names "Acme" and "Beta" the display name becomes "Acme-Beta", always
		// company A first.
		ba.setDisplayName(new StringBuffer().append(
				ba.getCompanyA().getName()).append('-').append(
				ba.getCompanyB().getName()).toString());
		return ba;
	}

	@Override
	public IStoreItemList getAgreementList() {
		return new OmStoreItemList(this, getItemOids());
	}

	/**
	 * Sort codes for getAgreementList: only SORT_NID_DSC changes the order, and any other value
	 * sorts ascending.
	 */
	public static int SORT_NID_NONE = 0;
	public static int SORT_NID_ASC = 1;
	public static int SORT_NID_DSC = 2;

	@Override
	public IStoreItemList getAgreementList(String like) {
		return getAgreementList(like, SORT_NID_ASC);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public IStoreItemList getAgreementList(String like, int nidSortOrder) {
		// The keys of this map set the output order, so a reverse-order comparator gives the
		// descending list.
		SortedMap<String, String> map = (nidSortOrder == SORT_NID_DSC ? new TreeMap<String, String>(
				Collections.reverseOrder())
				: new TreeMap<String, String>());
		OIDNameMap agreementNids = getItemNids();
		IUserAuthContext uac = getRepository().getUAC();
		// User access checks are switched off for the lookups below and switched back on in the
		// finally block, even if a lookup throws.
		if (uac != null) {
			uac.switchOffUACCheck();
		}
		OmPSHelper ps = null;
		OIDNameMap participantNids = null;
		try {
			ps = new OmPSHelper(m_store);
			// filter
			participantNids = agreementNids.size() > 0 ? ps
					.getParticipantNids(like) : MiscUtil.newOIDNameMap();
			Iterator iter = agreementNids.keySet().iterator();
			if (participantNids.size() > 0) {
				while (iter.hasNext()) {
					String oid = (String) iter.next();
					// Agreement names hold two participant oids joined by an encoded dot, so
					// "p1%2Ep2" becomes "p1.p2" and splits into {"p1","p2"}.
					String nid = StringUtils.replace((String) agreementNids
							.get(oid), "%2E", ".");
					String[] ppOids = StringUtils.split(nid, '.');
					// An agreement is kept when either of its participants matches the filter, not
					// only when both match.
					if (!participantNids.containsKey(ppOids[1])
							&& !participantNids.containsKey(ppOids[0])) {
						continue;
					}
					String name0 = (String) participantNids.get(ppOids[0]);
					String name1 = (String) participantNids.get(ppOids[1]);
					// The sort key is "oid0-oid1", e.g. "p1-p2", so a second agreement producing
					// the same key replaces the first in the map.
					StringBuilder name = (new StringBuilder().append(ppOids[0])
							.append('-')).append(ppOids[1]);
					map.put(name.toString(), oid);
				}
			}
			// Reading the map values in key order gives the agreement oids already sorted.
			ArrayList<String> filteredOids = new ArrayList<String>();
			iter = map.values().iterator();
			if (map.size() > 0) {
				while (iter.hasNext()) {
					filteredOids.add((String) iter.next());
				}
			}
			return new OmStoreItemList(this, filteredOids);
		} finally {
			if (uac != null) {
				uac.switchOnUACCheck();
			}
		}
	}

	@Override
	public ListIterator<IBizAgreement> getAgreementIterator() {
		return getAgreementIterator(null);
	}

	@Override
	public ListIterator<IBizAgreement> getAgreementIterator(String like) {
		return new IBizAgreementIterator(like);
	}

	/**
	 * Walks the catalog's item oids and yields only agreements whose company A or company B name
	 * contains the filter.
	 */
	private class IBizAgreementIterator implements ListIterator<IBizAgreement> {
		@SuppressWarnings("unused")
		private transient OIDList oids;
		@SuppressWarnings("unused")
		private transient String filter;
		@SuppressWarnings("unused")
		private transient ListIterator iter;

		public IBizAgreementIterator(String like) {
			super();
			this.filter = like;
			this.oids = getItemOids();
			this.iter = oids != null ? oids.listIterator() : null;
		}

		@SuppressWarnings("unused")
		public boolean hasNext() {
			return oids != null && iter.hasNext();
		}

		public boolean hasPrevious() {
			return oids != null && iter.hasPrevious();
		}

		public IBizAgreement next() {
			IBizAgreement a = null;
			// Loads agreements one at a time until one matches or the oids run out, so
			// non-matching items are skipped.
			if (oids != null) {
				while (iter.hasNext()
						&& !match((a = (IBizAgreement) getItemByOid((String) iter
								.next())))) {
					;
				}
			}
			// When the oids run out without a match, null is returned rather than an exception
			// being thrown.
			return a != null && match(a) ? a : null;
		}

		public IBizAgreement previous() {
			IBizAgreement a = null;
			if (oids != null) {
				while (iter.hasPrevious()
						&& !match((a = (IBizAgreement) getItemByOid((String) iter
								.previous())))) {
					;
				}
			}
			return a != null && match(a) ? a : null;
		}

		/**
		 * An empty or null filter matches every agreement; otherwise the match ignores case and
		 * looks at both company names.
		 */
		private boolean match(IBizAgreement a) {
			return StringUtils.isEmpty(filter)
					|| StringUtils.containsIgnoreCase(a.getCompanyB().getName(),
							filter)
					|| StringUtils.containsIgnoreCase(a.getCompanyA().getName(),
							filter);
		}

		@SuppressWarnings("unused")
		public void remove() {
			// Clearing the oid list ends the walk, so hasNext and hasPrevious return false
			// afterwards.
			oids = null;
		}

		public void add(IBizAgreement e) {
		}

		public int nextIndex() {
			return 0;
		}

		public int previousIndex() {
			return 0;
		}

		public void set(IBizAgreement e) {
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map getAgreements() {
		return UnmodifiableMap.decorate(getAll());
	}

	@Override
	public IBizAgreement getAgreementByParticipants(IParticipant pa,
			IParticipant pb) {
		return (OmBizAgreement) getItemByName(OmBizAgreement.formName(
				pa, pb));
	}

	@SuppressWarnings({ "rawtypes", "unused", "unchecked" })
	@Override
	public Map getAgreementsWith(IParticipant a) {
		MUserDefined ud = getItemType();
		MProperty p1 = ud.getPropertyByName("companyAOid");
		MProperty p2 = ud.getPropertyByName("companyBOid");
		String oid = a.getOidAsString();
		QSelect qry = sos().createQuery();
		QSelector sel = qry.or();
		sel.add(p1, oid);
		sel.add(p2, oid);
		return (Map) UnmodifiableMap.decorate(sos().findObjectsBy(ud, qry));
	}

	@Override
	public void removeAgreement(IParticipant pa, IParticipant pb) {
		IBizAgreement ba = getAgreementByParticipants(pa, pb);
		// Removal uses the same formName key as addAgreement.
		removeItemByName(OmBizAgreement.formName(pa, pb));
	}
}
