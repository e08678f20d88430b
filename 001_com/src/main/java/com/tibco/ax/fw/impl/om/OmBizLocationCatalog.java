/*
 * Serves the store catalog of business locations: a read-only map of all locations, a query for
 * headquarters locations filtered by address or email, and an XML import. The query keeps only
 * locations named "Headquarters" and turns '*' wildcards into a match string plus a numeric order
 * code. The importer reads each "Location" element, creates or updates the location through the
 * import descriptor, and then creates or updates its contacts, marking support and legal contacts
 * by id.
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

public class OmBizLocationCatalog extends OmItemCatalog implements
		IBizLocationCatalog {

	public final static String CID = "BizLocationCatalog";

	public OmBizLocationCatalog(SOStore store) {
		super(store, OmBizLocation.getGlobalMoniker());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Map getBizLocations() {
		return UnmodifiableMap.decorate(getAll());
	}

	/**
	 * Returns lightweight pseudo items carrying only addr1 and email rather than full store
	 * objects.
	 */
	@Override
	public IPseudoStoreItemList getHQBizLocationsForPAList(String filter) {
		MUserDefined ud = getItemType();
		QSelect qry = sos().createQuery();
		MProperty p1 = ud.getPropertyByName("nid");
		MProperty p2 = ud.getPropertyByName("addr1");
		MProperty p3 = ud.getPropertyByName("email");
		QSelector sel = qry.and();
		sel.add(p1, "Headquarters");
		// A null, empty or bare "*" filter adds no address condition, so every headquarters
		// location is returned.
		if (StringUtils.isNotEmpty(filter) && !StringUtils.equals(filter, "*")) {
			filter = StringUtils.replaceChars(filter, '*', '%');
			int order = 1;
			// Wildcards are stripped and their position picks the order code: "*acme*" gives
			// "acme" with 1, "*acme" gives "acme" with 11, "acme*" gives "acme" with 10, and
			// "acme" keeps 1.
			if (filter.startsWith("%") && filter.endsWith("%")) {
				order = 1;
				filter = StringUtils.removeStart(filter, "%");
				filter = StringUtils.removeEnd(filter, "%");
			} else if (filter.startsWith("%")) {
				filter = StringUtils.removeStart(filter, "%");
				order = 11;
			} else if (filter.endsWith("%")) {
				filter = StringUtils.removeEnd(filter, "%");
				order = 10;
			}
			// The stripped filter is tried against both addr1 and email through a second, OR
			// selector on the same query.
			QSelector or = qry.or();
			or.add(p2, filter, order);
			or.add(p3, filter, order);
		}
		List objects = sos().listStoreObjects(ud, qry);
		ListIterator liter = objects.listIterator();
		List<OmPseudoStoreItem> omPseudoList = new ArrayList<OmPseudoStoreItem>();
		OIDList oids = new OIDList();
		// Each location becomes a pseudo item, and its oid is added in the same order to the oid
		// list handed to the result.
		while (liter.hasNext()) {
			OmBizLocation o = (OmBizLocation) liter.next();
			Map<String, String> m = new HashMap<String, String>();
			m.put("addr1", o.getAddr1());
			m.put("email", o.getEmail());
			OmPseudoStoreItem opseudo = new OmPseudoStoreItem(o.getOid(), o
					.getOwnerOid(), o.getName(), o.getDisplayName(), m);
			omPseudoList.add(opseudo);
			oids.add(o.getOid());
		}
		OmPseudoStoreItemList ompList = new OmPseudoStoreItemList(omPseudoList,
				oids);
		return ompList;
	}

	/**
	 * Repeats until Utils.getImportRoot finds no more "Location" elements in the stream.
	 */
	@Override
	public void imp(XMLStreamReader is, IDesc descr) throws B2BException {
		@SuppressWarnings({ "unused" })
		Element impElem;
		while ((impElem = Utils.getImportRoot(is, "Location",
				true)) != null) {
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
			// The element's _id is used as the location name: an existing location is updated,
			// otherwise one is created.
			IBizLocation loc = descr.getImporter().getLocationByName(id);
			if (loc == null)
				loc = descr.getImporter().addLocation(id);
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
			// contacts
			Element contsElem = (Element) impElem.getElementsByTagName(
					"Contacts").item(0);
			NodeList contacts = contsElem != null ? contsElem.getChildNodes()
					: null;
			for (int x = 0; contacts != null && x < contacts.getLength(); ++x) {
				Element cont = (Element) contacts.item(x);
				String id0 = cont.getAttribute("_id");
				String fn = cont.getAttribute("fname");
				String ln = cont.getAttribute("lname");
				String email0 = cont.getAttribute("email");
				String fax0 = cont.getAttribute("fax");
				String pager = cont.getAttribute("pager");
				String phone0 = cont.getAttribute("phone");
				String t = cont.getAttribute("category");
				// Contacts are matched by first and last name, and a new contact gets the category
				// as its type.
				IBizContact c = loc.getContactByName(fn, ln,
						new ArrayList<String>());
				if (c == null) {
					c = loc.addContact(fn, ln, BCBizContactType.fromString(t));
				}
				// The type is set again so that an existing contact also takes the imported
				// category.
				c.setContactFlavor(BCBizContactType.fromString(t));
				c.setEmail(email0);
				c.setFax(fax0);
				c.setPager(pager);
				c.setPhone(phone0);
				// If the support attribute equals this contact's _id the contact becomes the
				// support contact; otherwise it becomes the legal contact if the legal attribute
				// equals that id.
				if (ObjectUtils.equals(sc, id0)) {
					loc.setSupportContact(c);
				} else if (ObjectUtils.equals(lc, id0)) {
					loc.setLegalContact(c);
				}
			}
		}
	}
}
