/*
 * Handles a Locations element by starting an XiBizLoc for each Location child with the same
 * participant, and calls resetDocumentHandler at the closing Locations tag. Each child handler
 * gets this handler as its backToHandler and is not kept in a field.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public
class XiBizLocations extends OmSaxHandler
{
    private IParticipant m_me;
    
    public XiBizLocations(IParticipant me, XmlHandlerBase backToHandler, Map atts)
    {
        super(backToHandler, atts);
        m_me = me;
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {
        if( "Location".equals(ln) )
            new XiBizLoc(m_me, this, atts);
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "Locations".equals(ln) )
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
}
