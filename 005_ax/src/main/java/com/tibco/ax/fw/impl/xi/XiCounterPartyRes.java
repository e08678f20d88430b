/*
 * Handles a CounterPartyResources element by starting an XiCounterParty for each CounterParty
 * child. The child's _id is passed as the counterparty profile name, together with the same store
 * and importing participant. The closing CounterPartyResources tag calls resetDocumentHandler.
 * Each child handler gets this handler as backToHandler and is not stored.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public
class XiCounterPartyRes extends OmSaxHandler
{
    private IPProfileStore m_pstore;
    private IParticipant m_me;
    
    public XiCounterPartyRes(IPProfileStore store, IParticipant me, XmlHandlerBase backToHandler,
        Map atts)
    {
        super(backToHandler, atts);
        m_pstore = store;
        m_me = me;
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {
        if( "CounterParty".equals(ln) ) {
            new XiCounterParty(m_pstore, m_me, this, (String) atts.get("_id"));
        }
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "CounterPartyResources".equals(ln) ) {
            resetDocumentHandler();
        }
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
