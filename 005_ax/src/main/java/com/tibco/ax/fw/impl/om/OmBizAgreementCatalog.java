/*
 * Keeps the store's agreements as a catalog keyed by the pair name from OmBizAgreement.formName,
 * so adding, finding and removing by two participants work in either order. Filtered listings
 * build a name-sorted map of oids. The iterator instead walks all oids lazily and skips agreements
 * that do not match. Queries by one participant match either partner oid column.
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

public class OmBizAgreementCatalog extends OmItemCatalog implements IBizAgreementCatalog
{
	public static final String CID	= "BizAgreementCatalog";
	
	public OmBizAgreementCatalog(SOStore store)
	{
		super(store, OmBizAgreement.getGlobalMoniker());
	}
	
	/**
	 * The item is created under the pair key before setPartners, which may swap the partners. The
	 * display name still uses pa then pb in argument order, so partners named X and Y give "X-Y".
	 */
	public IBizAgreement addAgreement(IParticipant pa, IParticipant pb)
	{
		OmBizAgreement ba = (OmBizAgreement)addItem(OmBizAgreement.formName(pa, pb));
		
		OmUtil.os(sos().ss());
						
		ba.setPartners((OmParticipant)pa, (OmParticipant)pb);
		ba.setDisplayName(new StringBuffer().append(pa.getName()).append('-').append(pb.getName()).toString());
		return ba;
	}
	

	public IStoreItemList getAgreementList()
	{
		return new OmStoreItemList(this, getItemOids());
	}
	
	public static int SORT_NID_NONE = 0;
	public static int SORT_NID_ASC = 1;
	public static int SORT_NID_DSC = 2;
	
	public IStoreItemList getAgreementList(String like)
	{
		return getAgreementList(like, SORT_NID_ASC);
	}

	/**
	 * Only SORT_NID_DSC reverses the order; any other value sorts ascending by name. Participant
	 * nids matching like are fetched only when agreements exist. The user-auth check stays off for
	 * the whole lookup and is restored in finally.
	 */
	public IStoreItemList getAgreementList(String like, int nidSortOrder)
	{
		SortedMap<String, String> map = (nidSortOrder == SORT_NID_DSC) 
				? new TreeMap<String, String>(Collections.reverseOrder())
				: new TreeMap<String, String>();
						
		OIDNameMap agreementNids = this.getItemNids();
		
		IUserAuthContext uac = this.getRepository().getUAC();
		if (uac != null)
	        uac.switchOffUACCheck();
		
		OmPSHelper ps = null;
		OIDNameMap participantNids = null;
		
		try {
			ps = new OmPSHelper(m_store);
			
			participantNids = (agreementNids.size() > 0) ? ps.getParticipantNids(like) : MiscUtil.newOIDNameMap();
			Iterator iter = agreementNids.keySet().iterator();
			
			
			if (participantNids.size() > 0) {	
				while (iter.hasNext()) {
					String oid = (String)iter.next();
					
					// The nid holds the two oids joined by "%2E". Decoding to "." and splitting
					// puts the larger oid at index 0, where formName placed it: "200%2E100" gives
					// ["200","100"].
					String nid = StringUtils.replace((String)agreementNids.get(oid), "%2E", ".");
					String ppOids[] = StringUtils.split(nid, '.');
					
					// if either participant matches, add agreement
					if (participantNids.containsKey(ppOids[1]) || participantNids.containsKey(ppOids[0])) {
						String name0 = (String)participantNids.get(ppOids[0]);
						String name1 = (String)participantNids.get(ppOids[1]);

						// The key is the joined participant names with the larger-oid side first,
						// so the sorted map orders the result by this name.
						StringBuilder name = new StringBuilder().append(name0).append("-").append(name1);
						map.put(name.toString(), oid);
					}					
				}
			}
			
			ArrayList<String> filteredOids = new ArrayList<String>();

			iter = map.values().iterator();
			if (map.size() > 0) {
				while (iter.hasNext()) {
					filteredOids.add((String)iter.next());
				}
			}
		    return new OmStoreItemList(this, filteredOids);
			
		} 
		finally {
			if (uac != null)
		        uac.switchOnUACCheck();
		}
	}
	


	public ListIterator<IBizAgreement> getAgreementIterator()
	{
		return getAgreementIterator(null);
	}

	public ListIterator<IBizAgreement> getAgreementIterator(String like)
	{
		return new IBizAgreementIterator(like);
	 }
	
	
	/**
	 * Captures the catalog's oid list at creation and loads each agreement by oid only when it is
	 * stepped over.
	 */
	private class IBizAgreementIterator implements ListIterator<IBizAgreement>
	{
		private transient OIDList oids;
		private transient String filter;
		private transient ListIterator iter;
		
		public IBizAgreementIterator(String like)
		{
			filter = like;
			oids = getItemOids();
			iter = oids != null ? oids.listIterator() : null;
		}
		
		public boolean hasNext(){
			return  (oids != null && iter.hasNext());
		}
		
		public boolean hasPrevious()
		{
			return (oids != null && iter.hasPrevious());
		}
		
		/**
		 * Advances until an agreement matches the filter. If the list runs out first, it returns
		 * null rather than the last non-matching agreement.
		 */
		public IBizAgreement next()
		{
			IBizAgreement a = null;
			if (oids != null) {
				while (iter.hasNext()) {
					a = (IBizAgreement)getItemByOid((String)iter.next());
					if (match(a)) {
				    	break;
				    } 
				}
			}
			return (a != null && match(a)) ? a : null;
		}

		
		public IBizAgreement previous()
		{
			IBizAgreement a = null;
			if (oids != null) {
				while (iter.hasPrevious()) {
					a = (IBizAgreement)getItemByOid((String)iter.previous());
			    	if (match(a)) {
			    		break;
			    	}
				}
			}
			return (a != null && match(a)) ? a : null;
		}

		/**
		 * An empty or null filter matches every agreement. Otherwise either partner's name must
		 * contain the filter, ignoring case.
		 */
		private boolean match(IBizAgreement a)
		{
			return (StringUtils.isEmpty(filter) || 
					(StringUtils.containsIgnoreCase(a.getCompanyB().getName(), filter)) || 
					(StringUtils.containsIgnoreCase(a.getCompanyA().getName(), filter)));
			
		}
	
		
		/**
		 * Drops the oid list. After that, hasNext and hasPrevious report false, and next and
		 * previous return null.
		 */
		public void remove()
		{
			oids = null;
		}
		
		//TODO:implement
		public int nextIndex()
		{
			return 0;
		}

		public int previousIndex()
		{
			return 0;
		}

		public void set(IBizAgreement e)
		{
		}

		public void add(IBizAgreement e)
		{
			
		}	
	}

	
	public Map getAgreements()
	{
		return UnmodifiableMap.decorate(getAll());
	}
	
	public IBizAgreement getAgreementByParticipants(IParticipant pa, IParticipant pb)
	{
		return (OmBizAgreement)getItemByName(OmBizAgreement.formName(pa,pb));
	}

	/**
	 * Builds an OR query, so agreements that hold the participant's oid as company A or as company
	 * B both match. The returned map cannot be modified.
	 */
	public Map getAgreementsWith(IParticipant a)
	{
		MUserDefined ud = getItemType();
		MProperty p1 = ud.getPropertyByName(OmBizAgreement.COMPANYAOID);
		MProperty p2 = ud.getPropertyByName(OmBizAgreement.COMPANYBOID);
		String oid = a.getOidAsString();
		QSelect qry = sos().createQuery();
		QSelector sel = qry.or();
		sel.add(p1, oid);
		sel.add(p2, oid);
		return UnmodifiableMap.decorate(sos().findObjectsBy(ud, qry));
	}

	/**
	 * Removal goes by the pair key, so argument order does not matter.
	 */
	public void removeAgreement(IParticipant pa, IParticipant pb)
	{
		getAgreementByParticipants(pa, pb);
		removeItemByName(OmBizAgreement.formName(pa, pb));
	}
}
