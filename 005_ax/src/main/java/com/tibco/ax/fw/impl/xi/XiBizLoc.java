/*
 * Reads one Location element of an XML import into a business location of the participant,
 * creating the location by name when the participant does not have it yet. The constructor copies
 * the element's address attributes onto the location and remembers the support and legal contact
 * ids. Each nested Contact element then adds a contact, and a contact whose _id equals a
 * remembered id becomes that location's support or legal contact. The closing Location tag calls
 * resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

class XiBizLoc extends OmSaxHandler
{
    /**
     * Location being filled. It is set once by the constructor and then used by every Contact
     * element.
     */
    private IBizLocation m_curLoc;    
    private IParticipant m_me;
    /**
     * Contact ids taken from the Location's support and legal attributes. While one of them stays
     * null, ObjectUtils.equals makes a Contact with no _id match it.
     */
    private String m_support, m_legal;

    public XiBizLoc(IParticipant me, XmlHandlerBase backToHandler, Map atts)
    {
        super(backToHandler, atts);
        m_me = me;
        // m_me must be assigned before iniz runs, because iniz finds or creates the location
        // through it.
        m_curLoc = iniz(atts);
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {    
        if( "Contact".equals(ln) )
            con(atts);
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "Location".equals(ln) )
            resetDocumentHandler();
    }

    public String toXml()
    {
        return null;
    }

    public String toStore()
    {
        return null;
    }

    /**
     * Adds one contact per Contact element. A contact whose _id matches both ids becomes both the
     * support and the legal contact.
     */
    private void con(Map atts)
    {
        String fn = (String) atts.get("fname");
        String ln = (String) atts.get("lname");
        String email = (String) atts.get("email");
        String fax = (String) atts.get("fax");
        String pager = (String) atts.get("pager");
        String phone = (String) atts.get("phone");
        String t = (String) atts.get("_type");
        String id = (String) atts.get("_id");
        IBizContact c = null;
        if( c == null ) {
            // A new contact is added for every Contact element. Its type comes from the _type
            // string through BCBizContactType.fromString.
            c = m_curLoc.addContact(fn, ln, BCBizContactType.fromString(t));
        }
        c.setEmail(email);
        c.setFax(fax);
        c.setPager(pager);
        c.setPhone(phone);
        if( ObjectUtils.equals(m_support, id) )
            m_curLoc.setSupportContact(c);
        if( ObjectUtils.equals(m_legal, id) )
            m_curLoc.setLegalContact(c);
    }

    private IBizLocation iniz(Map atts)
    {
        String id = (String) atts.get("_id");
        String addr1 = (String) atts.get("addr1");
        String addr2 = (String) atts.get("addr2");
        String addr3 = (String) atts.get("addr3");
        String city = (String) atts.get("city");
        String state = (String) atts.get("state");
        String zip = (String) atts.get("zip");
        String cty = (String) atts.get("country");
        String email = (String) atts.get("email");
        String fax = (String) atts.get("fax");
        String phone = (String) atts.get("phone");
        String sc = (String) atts.get("support");
        String lc = (String) atts.get("legal");
        String u = (String) atts.get("webUrl");

        // The location's _id is used as its name. An existing location is reused, and all of its
        // fields are overwritten with this element's values, so an absent attribute passes null to
        // the setter.
        IBizLocation loc = m_me.getLocationByName(id);
        if( loc == null )
            loc = m_me.addLocation(id);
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
        // Only a non-empty attribute replaces a remembered id, so an empty support or legal
        // attribute leaves the field unset.
        if (StringUtils.isNotEmpty(sc))
            this.m_support = sc;
        if (StringUtils.isNotEmpty(lc))
            this.m_legal = lc;
        return loc;
    }
}
