/*
 * Imports one counterparty's credentials and transports into the profile store. The constructor
 * looks up the named profile and locks it for edit, and if that gives null every nested element is
 * ignored. Credential elements add a private key or a certificate to the repository key store and
 * attach it either to the importing participant or to the counterparty, depending on the importing
 * participant's category. Transport elements add a transport under the enabled protocol named by
 * _ep and copy the remaining attributes onto matching properties. Finally they link a key, a
 * certificate and an uploaded file by name.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmPropertyDefinition;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.om.OmUploadedFileCatalog;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.SAXException;

class XiCounterParty extends OmSaxHandler
{
    private IPProfileStore m_pstore;
    /**
     * m_cp is the locked counterparty profile being edited; m_me is the importing participant.
     */
    private IParticipant m_cp, m_me;
    
    public XiCounterParty(IPProfileStore store, IParticipant me,
        XmlHandlerBase backToHandler, String cp)
    {
        // The base class receives a fresh empty map, not the element's attributes.
        super(backToHandler, new HashMap());
        m_pstore = store;
        m_me = me;
        m_cp = (IParticipant) m_pstore.lockForEdit(
            m_pstore.getProfileByName(cp));
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {
        if( m_cp == null ) {
            return;
        }
        if( "Credential".equals(ln) ) {
            cred(atts);
        }
        if( "Transport".equals(ln) ) {
            tx(atts);
        }
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "CounterParty".equals(ln) ) {
            resetDocumentHandler();
        }
    }

    /**
     * Credentials may be specific to a counterparty ( certificate )
     *      or simply determined for the participant ( private key );
     */
    private void cred(Map atts)
    {
        String con = (String) atts.get("Content");
        String id = (String) atts.get("_id");
        String t = (String) atts.get("_type");
        String url = (String) atts.get("url");
        String pwd = (String) atts.get("password");

        IKeyStore ks = m_pstore.getRepository().getKeyStore();
        ICredential c = m_cp.getCredentialByName(id);
        // If the counterparty already has a credential with this name, the call ends and the
        // stored credential is left unchanged.
        if( c != null ) {
            // no update
            return;
        }
        // Content is decoded from compressed Base64 before the type is checked, so it is decoded
        // even when the type turns out to be neither kind.
        InputStream inp = CompressionUtil.getBytesAsStream(
            CompressionUtil.fromCompressedBase64(con));
        if( BCCredentialType.isPrivateKey(t) ) {
            c = ks.addPrivateKeyCredential(id, inp, MiscUtil.decodeSecret(pwd));
            // Private keys go to m_me when m_me is a HOST, otherwise to the counterparty.
            // Certificates go to m_me when m_me is a PARTNER, otherwise to the counterparty. For
            // example, a HOST import keeps the key itself and puts the certificate on the
            // counterparty.
            if( BCParticipantCategory.HOST == m_me.getFlavor() ) {
                m_me.attachCredential(c);
            }
            else {
                m_cp.attachCredential(c);
            }
        }
        else if( BCCredentialType.isCert(t) ) {
            c = ks.addCertificateCredential(id, inp);
            if( BCParticipantCategory.PARTNER == m_me.getFlavor() ) {
                m_me.attachCredential(c);
            }
            else {
                m_cp.attachCredential(c);
            }
        }
        // c is still null when the type is neither a private key nor a certificate, and then
        // nothing is added or given a URL.
        if( c != null ) {
            c.setUrl(url);
        }
    }

    private void tx(Map atts)
    {
        // remove, rather than get, strips the control attributes, so the property loop below sees
        // only transport settings. isEnabled counts as true only for the exact string "true".
        boolean b = "true".equals((String) atts.remove("isEnabled"));
        String id = (String) atts.remove("_id");
        String t = (String) atts.remove("_type");
        String ep = (String) atts.remove("_ep");
        String key = (String) atts.remove("_key");
        String cert = (String) atts.remove("_cert");
        String url = (String) atts.remove("URL");
        String scf = (String) atts.remove("_file");
        IParticipant pp = m_cp;
        IOperationStore os = m_pstore.getRepository().getOperationStore();
        IProtocolGrammar pg = os.getGrammarByName(ep);
        IEnabledProtocol p = pp.getEnabledProtocolByName(ep);
        // Without a grammar named by _ep nothing is added. With one, the enabled protocol is
        // created on the counterparty if it does not exist yet.
        if( pg == null ) {
            return;
        }
        if( p == null && pg != null ) {
            p = pp.addEnabledProtocol(pg);
        }
        // An existing transport with this _id is kept as it is, including its enabled flag.
        if( p.getTransportByName(id) != null ) {
            return;
        }
        OmChannelInfo ci = (OmChannelInfo) p.addTransport(id,
            BCTransportType.fromString(t));
        String pk = null, pc = null, pf = null;
        String s, v;
        OmPropertyValue pv;
        OmPropertyDefinition pd;
        // Attributes with no matching property are skipped. Key, certificate and uploaded-file
        // properties only record the property name for linking below. Passwords are decoded and
        // set only when non-empty. All other values go through setProperty. If two properties
        // share one of the recorded flavors, the last one iterated wins.
        for( Iterator it = atts.keySet().iterator(); it.hasNext(); ) {
            s = (String) it.next();
            v = (String) atts.get(s);
            pv = (OmPropertyValue) ci.getPropertyByName(s);
            if( pv == null ) {
                continue;
            }
            pd = (OmPropertyDefinition) pv.getDefinition();
            if( BCPropertyDataType.CRED_PKEY == pd.getFlavor() ) {
                pk = s;
                continue;
            }
            if( BCPropertyDataType.CRED_CERT == pd.getFlavor() ) {
                pc = s;
                continue;
            }
            if( BCPropertyDataType.UPLOADED_FILE == pd.getFlavor() ) {
                pf = s;
                continue;
            }
            if( BCPropertyDataType.PASSWORD == pd.getFlavor() ) {
                if( StringUtils.isNotEmpty(v) ) {
                    v = MiscUtil.decodeSecret(v);
                    pv.setValue(v);
                }
                continue;
            }
            ci.setProperty(s, atts.get(s));
        }
        ci.setUrl(url);
        // first look for credential asprivate key in this participant
        if( StringUtils.isNotEmpty(key) ) {
            OmKeyStoreItem c = (OmKeyStoreItem) m_me.getCredentialByName(key);
            if( pk != null ) {
                ci.setProperty(pk, c);
            }
        }
        if( StringUtils.isNotEmpty(cert) ) {
            OmKeyStoreItem c = (OmKeyStoreItem) m_cp.getCredentialByName(cert);
            if( pc != null ) {
                ci.setProperty(pc, c);
            }
        }
        // _file holds a GUID that is looked up in the common store's uploaded file catalog.
        if( StringUtils.isNotEmpty(scf) ) {
            OmUploadedFileCatalog cat = (OmUploadedFileCatalog) m_pstore.getRepository()
                .getCommonStore()
                .getUploadedFileCatalog();
            if( pf != null ) {
                ci.setProperty(pf,
                    (OmUploadedFile) cat.getUploadedFileByGUID(scf));
            }
        }
        // The enabled flag is applied last, after all properties and links are in place.
        ci.setEnabled(b);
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
