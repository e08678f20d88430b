/*
 * Imports the Credentials section for one participant. Each Credential child adds a private key or
 * a certificate to the repository key store and attaches it to that participant, and the closing
 * Credentials tag calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IKeyStore;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.util.Map;

import org.xml.sax.SAXException;

public
class XiCredentials extends OmSaxHandler
{
    private IParticipant m_me;
    
    public XiCredentials(IParticipant me, XmlHandlerBase backToHandler, Map atts)
    {
        super(backToHandler, atts);
        m_me = me;
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {
        if( "Credential".equals(ln) )
            cred(atts);
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "Credentials".equals(ln) )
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

    private void cred(Map atts)
    {
        IKeyStore ks = m_me.getItemStore().getRepository().getKeyStore();
        String content = (String) atts.get("Content");
        String t = (String) atts.get("_type");
        String id = (String) atts.get("_id");
        String url = (String) atts.get("url");
        String pwd = (String) atts.get("password");
        ICredential cc = null;
        // The lookup is scoped to m_me. A credential found under this _id ends the call without
        // re-adding or re-attaching it.
        cc = ks.getCredentialByName(m_me, id);
        if( cc != null ) {
            return;
        }
        // The raw _type string is tested directly. A private key also gets its password decoded
        // through MiscUtil.decodeSecret.
        if( BCCredentialType.isPrivateKey(t) ) {
            IPrivateKeyCredential k = ks.addPrivateKeyCredential(id,
                CompressionUtil.getBytesAsStream(
                CompressionUtil.fromCompressedBase64(content)),
                MiscUtil.decodeSecret(pwd));
            k.setUrl(url);
            cc = k;
        }
        else if( BCCredentialType.isCert(t) ) {
            ICertificateCredential c = ks.addCertificateCredential(id,
                CompressionUtil.getBytesAsStream(
                CompressionUtil.fromCompressedBase64(content)));
            c.setUrl(url);
            cc = c;
        }
        // cc stays null for any other type, so nothing is attached.
        if( cc != null ) {
            m_me.attachCredential(cc);
        }
    }
}
