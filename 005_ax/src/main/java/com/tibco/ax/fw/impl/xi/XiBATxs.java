/*
 * Reads the transports section of a protocol binding view and applies it to that view. The
 * constructor finds the counterparty's enabled protocol whose name matches the binding's grammar.
 * Primary, Backup, Error and AsyncReply elements then pick their transport from that protocol by
 * the element's _id. Transport elements configure an inbound transport the view already holds,
 * matched by type, through ibtx. The closing Transports tag hands parsing back to backToHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

class XiBATxs
    extends OmSaxHandler
{
    public XiBATxs(IPProfileStore store, IParticipant me, IParticipant cp,
                   IProtocolBindingView bv, XmlHandlerBase backToHandler, Map atts)
    {
        super(backToHandler, atts);
        m_pstore = store;
        m_me = me;
        m_cp = cp;
        m_bv = bv;
        // The protocol is looked up on the counterparty, not on m_me, so transport names in the
        // document must be ones that counterparty enables.
        m_ep = m_cp.getEnabledProtocolByName(bv.getBinding().getGrammar().getName());
    }

    protected void starte(String uri, String ln, String qn, Map atts) throws SAXException
    {
        String id = (String) atts.get("_id");

        if ("Primary".equals(ln))
        {
            m_bv.setPrimaryTransport(m_ep.getTransportByName(id));
        }

        if ("Backup".equals(ln))
        {
            m_bv.setBackupTransport(m_ep.getTransportByName(id));
        }

        if ("Error".equals(ln))
        {
            m_bv.setErrorTransport(m_ep.getTransportByName(id));
        }

        if ("AsyncReply".equals(ln))
        {
            m_bv.setReplyTransport(m_ep.getTransportByName(id));
        }

        if ("AllowedInbound".equals(ln))
        {
            // do nothing;
        }

        if ("Transport".equals(ln))
        {
            // Here _id is a transport type, not a name: the writer emits each inbound transport's
            // flavor as _id, and BCTransportType.fromString turns it back into a type.
            IChannelInfo ci  = m_bv.getInboundTransportByType(BCTransportType.fromString(id));
            
            if (ci != null)
            {
                // only transports already present in the binding view are configured
                ibtx(ci, atts);
            }
        }
    }

    protected void ende(String uri, String ln, String qn, String data) throws SAXException
    {
        if ("Transports".equals(ln))
        {
            resetDocumentHandler();
        }
    }

    public String toStore()
    {
        return null;
    }

    public String toXml()
    {
        return null;
    }

    /**
     * Configures one inbound channel from a Transport element's attributes. The reserved
     * attributes are removed from atts first, so every key still left is treated as a channel
     * property name. Credential and file properties are only noted during the loop and filled in
     * afterwards, because their values come from _key, _cert and _file, not from the property's
     * own attribute.
     */
    private void ibtx(IChannelInfo ci, Map atts)
    {
        // Only the exact text "true" counts; a missing value or any other text, such as "TRUE",
        // leaves b false, and the channel is disabled at the end.
        boolean b     = "true".equals((String) atts.remove("isEnabled"));
        String id     = (String) atts.remove("_id");
        String t      = (String) atts.remove("_type");
        String ep     = (String) atts.remove("_ep");

        String key    = (String) atts.remove("_key");
        String cert   = (String) atts.remove("_cert");
        String scf    = (String) atts.remove("_file");
        
        OmChannelInfo om = (OmChannelInfo) ci;
        String pk     = null;
        String pc     = null;
        String pf     = null;
        
        for (Iterator it = atts.keySet().iterator(); it.hasNext() ; )
        {
            String s = (String)  it.next();
            String v = (String)  atts.get(s);
            OmPropertyValue pv = (OmPropertyValue) ci.getPropertyByName(s);
            
            if (pv == null)
            {
                // the channel may not define this property
                continue;
            }
            // a private key property - remember its name, the credential
            // is resolved from _key below
            OmPropertyDefinition pd = (OmPropertyDefinition) pv.getDefinition();
            if (BCPropertyDataType.CRED_PKEY == pd.getFlavor())
            {
                // If several properties share this flavor, the one iterated last is the one that
                // receives the credential.
                pk = s;
                continue;
            }
            // a certificate property - remember its name, the credential
            // is resolved from _cert below
            else if (BCPropertyDataType.CRED_CERT == pd.getFlavor())
            {
                pc = s;
                continue;
            }
            else if (BCPropertyDataType.UPLOADED_FILE == pd.getFlavor())
            {
                pf = s;
                continue;
            }
            else if (BCPropertyDataType.PASSWORD == pd.getFlavor())
            {
                // An empty password leaves the property's current value in place. A non-empty one
                // is decoded with MiscUtil.decodeSecret and stored directly on the value object.
                if (StringUtils.isNotEmpty(v))
                {
                    v = MiscUtil.decodeSecret(v);
                    pv.setValue(v);
                }
            }
            else
            {
                ci.setProperty(s, atts.get(s));
            }
        }
        // The private key is looked up among m_me's credentials and the certificate below among
        // m_cp's. For example, _key="k1" with a property signKey of flavor CRED_PKEY sets signKey
        // to m_me's credential k1. If no property has that flavor, the lookup result goes unused.
        if (StringUtils.isNotEmpty(key))
        {
            OmKeyStoreItem c = (OmKeyStoreItem) m_me.getCredentialByName(key);
            if (pk != null)
            {
                om.setProperty(pk, c);
            }
        }
        if (StringUtils.isNotEmpty(cert))
        {
            OmKeyStoreItem c = (OmKeyStoreItem) m_cp.getCredentialByName(cert);
            if (pc != null)
            {
                om.setProperty(pc, c);
            }
        }
        if (StringUtils.isNotEmpty(scf))
        {
            // The _file attribute is a GUID into the common store's uploaded-file catalog.
            OmUploadedFileCatalog cat = (OmUploadedFileCatalog) m_pstore.getRepository().getCommonStore().getUploadedFileCatalog();
            if (pf != null)
            {
                ci.setProperty(pf, (OmUploadedFile) cat.getUploadedFileByGUID(scf));
            }
        }
            
        // Runs last, after every property has been handled.
        ci.setEnabled(b);
    }
    
    // private
    private IPProfileStore m_pstore;
    private IParticipant m_me;
    private IParticipant m_cp;
    private IProtocolBindingView m_bv;
    private IEnabledProtocol m_ep;
}
