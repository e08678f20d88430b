/*
 * Catalog of BizLocation items in an SOStore. It gives a read-only map of all locations and a
 * query for headquarters locations, optionally filtered by a wildcard pattern on addr1 or email,
 * whose results are light pseudo-items. Its imp method reads Location elements from an XML stream.
 * It updates an existing location or has the importer create one, then adds the location's
 * contacts. The support and legal defaults are set from the contact whose _id matches.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.common.IPseudoStoreItemList;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocationCatalog;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.model.MProperty;
import com.tibco.ax.fw.model.MUserDefined;
import com.tibco.ax.fw.store.OIDList;
import com.tibco.ax.fw.store.QSelect;
import com.tibco.ax.fw.store.QSelector;
import com.tibco.ax.fw.store.SOStore;
import com.tibco.ax.fw.util.B2BException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import javax.xml.stream.XMLStreamReader;

import org.apache.commons.collections.map.UnmodifiableMap;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class OmBizLocationCatalog extends OmItemCatalog  implements IBizLocationCatalog
{
    public static final String CID = "BizLocationCatalog";
    /**
     * Binds the catalog to the store and to the BizLocation moniker, which selects the item type
     * that getItemType and getAll work on.
     */
    public OmBizLocationCatalog(SOStore store){
        super(store, OmBizLocation.getGlobalMoniker());
    }

    public Map getBizLocations(){
        // Callers get a read-only decorator over getAll(); put or remove on it throws
        // UnsupportedOperationException.
        return  UnmodifiableMap.decorate(getAll());
    }

    /**
     * Returns locations whose nid property equals "Headquarters", narrowed by filter when one is
     * given; a null, empty or "*" filter adds no further condition.
     */
    public IPseudoStoreItemList getHQBizLocationsForPAList(String filter)
    {
        MUserDefined ud = getItemType();
        QSelect qry = sos().createQuery();
        MProperty p1 = ud.getPropertyByName("nid");
        MProperty p2 = ud.getPropertyByName("addr1");
        MProperty p3 = ud.getPropertyByName("email");

        QSelector sel = qry.and();
        // The nid condition sits on the query's and selector and is applied whether or not a
        // filter is given.
        sel.add( p1, "Headquarters" );
        // Examples: "*acme*" becomes "%acme%", so order 1 with "acme"; "acme*" gives order 10 with
        // "acme"; "*acme" gives order 11 with "acme"; "ac*me" becomes "ac%me" with the default
        // order 1 and the inner % kept.
        if (StringUtils.isNotEmpty(filter) && !StringUtils.equals(filter, "*")) {
              // Replace '*' by '%' to make them work with SQL LIKE style predicate.
          filter = StringUtils.replaceChars(filter, '*', '%' );
          // match mode: 1 = contains, 11 = ends with, 10 = starts with
          int order = 1;
          if( filter.startsWith( "%" ) && filter.endsWith( "%" ) ) {
             order = 1;
             filter = StringUtils.removeStart(filter, "%");
             filter = StringUtils.removeEnd(filter, "%");
          } else if( filter.startsWith( "%" ) ) {
             filter = StringUtils.removeStart(filter, "%");
             order = 11;
          } else if( filter.endsWith( "%" ) ) {
             filter = StringUtils.removeEnd(filter, "%");
             order = 10;
          }
          // addr1 and email are each tested with the same trimmed pattern and match mode through
          // the query's or selector.
          QSelector or = qry.or();
          or.add( p2, filter, order );
          or.add( p3, filter, order );
        }
        // Each result becomes a pseudo-item carrying oid, owner oid, name, display name and only
        // addr1 and email, while oids collects the same oids in the same order.
        List objects = sos().listStoreObjects(ud, qry);
        ListIterator liter = objects.listIterator();
        List<OmPseudoStoreItem> omPseudoList = new ArrayList<OmPseudoStoreItem>();
        OIDList oids = new OIDList();
        while(liter.hasNext())
        {
            OmBizLocation o = (OmBizLocation)liter.next();
            Map<String, String> m = new HashMap<String, String>();
            m.put("addr1", o.getAddr1() );
            m.put("email",o.getEmail());
            OmPseudoStoreItem opseudo =  new OmPseudoStoreItem(o.getOid(), o.getOwnerOid(), o.getName(), o.getDisplayName(), m);
            omPseudoList.add(opseudo);
            oids.add(o.getOid());
        }
        OmPseudoStoreItemList ompList = new OmPseudoStoreItemList(omPseudoList, oids );
        return ompList;
    }
	/**
	 * Repeats until getImportRoot finds no further Location element in the stream.
	 */
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		Element impElem;

		while((impElem = Utils.getImportRoot(reader, "Location", true)) != null) {
			String id = impElem.getAttribute("_id");
			String addr1 = impElem.getAttribute("addr1");
			String addr2 = impElem.getAttribute("addr2");
			String addr3 = impElem.getAttribute("addr3");
			String city = impElem.getAttribute("city");
			String state = impElem.getAttribute("state");
			String zip = impElem.getAttribute("zip");
			String cty = impElem.getAttribute("country");
			String email = impElem.getAttribute("email");
			String fax = impElem.getAttribute("fax");
			String phone = impElem.getAttribute("phone");
			String sc = impElem.getAttribute("support");
			String lc = impElem.getAttribute("legal");
		    String u = impElem.getAttribute("webUrl");

			// An existing location with this _id is reused and its fields are overwritten;
			// otherwise the importer creates one under that name.
			IBizLocation loc = descr.getImporter().getLocationByName(id);
			if(loc == null) {
				loc = descr.getImporter().addLocation(id);
			}

			loc.setAddr3(addr3);
			loc.setAddr2(addr2);
			loc.setAddr1(addr1);
			loc.setCity(city);
			loc.setState(state);
			loc.setZip(zip);
			loc.setCountry(cty);
			loc.setEmail(email);
			loc.setFax(fax);
			loc.setPhone(phone);
			loc.setWebUrl(u);

			// Only the first Contacts element below the location, found at any depth, is read;
			// with none, the contact loop is skipped.
			Element contsElem = (Element)impElem.getElementsByTagName("Contacts").item(0);
			NodeList contacts = contsElem != null ? contsElem.getChildNodes() : null;

			int x = 0;
			while((contacts != null) && (x < contacts.getLength())) {
				// Every child node of Contacts is cast to Element, so that element is expected to
				// contain element children only.
				Element cont = (Element)(contacts.item(x));
				String id0 = cont.getAttribute("_id");
				String fn = cont.getAttribute("fname");
				String ln = cont.getAttribute("lname");
				String email0 = cont.getAttribute("email");
				String fax0 = cont.getAttribute("fax");
				String pager = cont.getAttribute("pager");
				String phone0 = cont.getAttribute("phone");
				String t = cont.getAttribute("category");

				// Every imported contact is added as a new one through addContact; contacts
				// already on a reused location are kept and not matched against it.
				IBizContact c = loc.addContact(fn, ln, BCBizContactType.fromString(t));
				c.setEmail(email0);
				c.setFax(fax0);
				c.setPager(pager);
				c.setPhone(phone0);

				// The support match is checked first; an id equal to both the support and the
				// legal reference becomes both the support and the legal contact.
				if(ObjectUtils.equals(sc, id0)) loc.setSupportContact(c);
				if(ObjectUtils.equals(lc, id0)) loc.setLegalContact(c);
				x++;
			}
		}
	}
}
