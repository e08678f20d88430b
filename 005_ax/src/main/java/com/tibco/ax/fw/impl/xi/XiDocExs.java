/*
 * Configures the document exchanges of one protocol binding view between this participant and a
 * counterparty. A DocExchange element selects the outbound exchange when its direction is positive
 * and the inbound one when it is negative. It selects none when direction is 0, which is also
 * getAsInt's default. EncryptionInfo and SigningInfo elements that follow set an algorithm and a
 * named credential on that exchange's encrypter or signer, and the direction decides which party
 * the credential is looked up on. The closing DocExchanges tag calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

class XiDocExs extends OmSaxHandler
{
    private IPProfileStore m_pstore;
    private IParticipant m_cp, m_me;
    private IProtocolBindingView m_bv;
    private IProtocolBinding m_bd;
    private IDocExchange m_dx;
    /**
     * Direction of the current DocExchange, kept because its later children use it to choose the
     * credential owner.
     */
    private int m_dir;
    
    public XiDocExs(IPProfileStore store, IParticipant me, IParticipant cp,
        IProtocolBindingView bv, XmlHandlerBase backToHandler, Map atts)
    {
        super(backToHandler, atts);
        m_pstore = store;
        m_me = me;
        m_cp = cp;
        m_bv = bv;
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {    
        if( "DocExchange".equals(ln) ) {
            // positive direction is outbound, negative is inbound
            m_dir = MiscUtil.getAsInt((String) atts.get("direction"), 0);
            if( m_dir > 0 ) {
                m_dx = m_bv.getOutboundDocExchange();
            }
            else if( m_dir < 0 ) {
                m_dx = m_bv.getInboundDocExchange();
            }
            else {
                m_dx = null;
            }
        }
        else if( m_dx != null ) {
            String cn = (String) atts.get("credential");
            String algo = (String) atts.get("algorithm");
            if( "EncryptionInfo".equals(ln) ) {
                m_dx.getEncrypter().setAlgorithm(
                    BCEncryptionAlgo.fromString(algo));
                // For direction 1 the encrypter takes the counterparty's credential named cn and
                // the signer takes m_me's. For direction -1 the two are swapped. The else branches
                // can only run for negative directions, because m_dx is non-null only when the
                // direction is not 0.
                if( m_dir > 0 ) {
                    m_dx.getEncrypter().setCredential(m_cp.getCredentialByName(cn));
                }
                else {
                    m_dx.getEncrypter().setCredential(m_me.getCredentialByName(cn));
                }
            }
            else if( "SigningInfo".equals(ln) ) {
                m_dx.getSigner().setAlgorithm(BCSigningAlgo.fromString(algo));
                if( m_dir > 0 ) {
                    m_dx.getSigner().setCredential(m_me.getCredentialByName(cn));
                }
                else {
                    m_dx.getSigner().setCredential(m_cp.getCredentialByName(cn));
                }
            }
        }
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "DocExchanges".equals(ln) ) {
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
