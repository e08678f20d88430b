/*
 * Collects Property elements into the server info's BC properties. A start tag records _id, value,
 * description and _type, and the matching end tag adds them as one property and clears the fields.
 * The closing Properties tag hands parsing back.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public class XiBCProperties 
    extends OmSaxHandler
{

    public XiBCProperties(IServerInfo si, XmlHandlerBase back, Map atts)
    {
        // The attribute map passed in is not used; the superclass gets a fresh empty map instead.
        super(back, new HashMap());
        m_si = si;
    }

    protected void starte(String uri, String ln, String qn, Map atts) throws SAXException
    {
        if ("Property".equals(ln))
        {
            m_prop = (String) atts.get("_id");
            m_val  = (String) atts.get("value");
            m_desc = (String) atts.get("description");
            m_dt   = BCPropertyDataType.fromString((String) atts.get("_type"));
        }
    }
    
    protected void ende(String uri, String ln, String qn, String data) throws SAXException
    {
        if ("Property".equals(ln))
        {
            // A missing attribute reaches this call as null, since the fields are filled only from
            // atts.get.
            m_si.getBcProperties().addProperty(m_prop, m_dt, m_val, m_desc);
            m_prop = null;
            m_dt   = null;
            m_val  = null;
            m_desc = null;
        }
        else if ("Properties".equals(ln))
        {
            resetDocumentHandler();
        }
    }

    public String toXml()
    {
        return "";
    }

    public String toStore()
    {
        return "";
    }
    
    private BCPropertyDataType m_dt;
    private String m_prop;
    private String m_val;
    private String m_desc;

    private IServerInfo m_si;
    
}
