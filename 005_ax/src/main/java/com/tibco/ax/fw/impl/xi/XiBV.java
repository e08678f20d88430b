/*
 * Handles a BindingView element for one participant's view of a protocol binding. The constructor
 * takes that view from the binding for m_me and fills in its credentials, classification codes and
 * domain identities from the element's attributes. Child sections for properties, document
 * exchanges, transports and operations go to dedicated handlers, each built with this handler as
 * the one to return to. The closing BindingView tag hands parsing back to backToHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

class XiBV
	extends OmSaxHandler
{
    public XiBV(IPProfileStore store, IParticipant me, IParticipant cp, IProtocolBinding bd, 
                XmlHandlerBase backToHandler, Map atts)
    {
    	super(backToHandler, atts);
        m_pstore = store;
        m_me = me;
        m_cp = cp;
        m_bd = bd;
        m_bv = m_bd.getView(me);
        iniz(atts);
    }

    protected void starte(String uri, String ln, String qn, Map atts) throws SAXException
    {
        if ("Properties".equals(ln))
        {
            // Each section handler is created and not kept; it receives this handler as the one to
            // return to.
            new XiBAProps(m_pstore, m_me, m_bv, this, atts);
        }

        if ("DocExchanges".equals(ln))
        {
            new XiDocExs(m_pstore, m_me, m_cp, m_bv, this, atts);
        }

        if ("Transports".equals(ln))
        {
            new XiBATxs(m_pstore, m_me, m_cp, m_bv, this, atts);
        }

        if ("Operations".equals(ln))
        {
            new XiBAOBs(m_pstore, m_me, m_cp, m_bv, this, atts);
        }
    }

    protected void ende(String uri, String ln, String qn, String data) throws SAXException
    {
        if ("BindingView".equals(ln))
        {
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
    
    // private
    private void iniz(Map atts)
    {
        // The authentication key comes from m_me's credentials and the server certificate from
        // m_cp's. Each is set only when its name is non-empty and the credential found has the
        // expected type. Because instanceof is false for null, an unknown name is skipped.
        OmParticipant om = (OmParticipant) m_me;
        ICredential cc = null;
        
        String id  = (String) atts.get("_id");
        String as2 = (String) atts.get("_as2Id");
        String did = (String) atts.get("_domId");
        String pcc = (String) atts.get("_pcc");
        String scc = (String) atts.get("_scc");
        String key = (String) atts.get("authenticationCredentialName");
        String cert= (String) atts.get("SSLServerCredentialName");
        
        // cc is assigned inside the condition, so the lookup happens only when key is non-empty.
        if (StringUtils.isNotEmpty(key) && (cc = m_me.getCredentialByName(key)) instanceof IPrivateKeyCredential)
        {
            m_bv.setAuthenticationKey((IPrivateKeyCredential) cc);
        }
        if (StringUtils.isNotEmpty(cert) && (cc = m_cp.getCredentialByName(cert)) instanceof ICertificateCredential)
        {
            m_bv.setRemoteServerCredential((ICertificateCredential) cc);
        }
        
        if (StringUtils.isNotEmpty(pcc))
        {
            // Both codes are resolved by name from catalogs held by the profile store.
            m_bv.setPartnerClassificationCode(m_pstore.getPartnerCCodeCatalog().getPartnerClassificationCodeByName(pcc));
        }
        
        if (StringUtils.isNotEmpty(scc))
        {
            m_bv.setSupplyChainCode(m_pstore.getSupplyCCodeCatalog().getSupplyChainCodeByName(scc));
        }
        
        if (StringUtils.isNotEmpty(as2))
        {
            // The AS2 identity and the plain domain identity are both looked up among m_me's
            // domain ids.
            m_bv.setAS2DomainIdentity(om.getDomainIdByName(as2));
        }
        
        if (StringUtils.isNotEmpty(did))
        {
            m_bv.setDomainIdentity(om.getDomainIdByName(did));
        }
        
    }
    
    // private
    private IPProfileStore m_pstore;
    private IParticipant m_me;
    private IParticipant m_cp;
    private IProtocolBinding m_bd;
    private IProtocolBindingView m_bv;
}
