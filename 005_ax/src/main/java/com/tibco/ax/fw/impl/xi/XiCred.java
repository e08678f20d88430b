/*
 * Adds the key material of a Credential element to the repository key store, which is reached
 * through the participant's item store. Every start element seen by this handler is read as a
 * credential, with Content decoded from compressed Base64. _type selects either a private key,
 * which also takes a decoded password, or a certificate, and either one is given the url
 * attribute. The credential is added under its _id with no check for an existing one and is not
 * attached to the participant. The closing Credential tag calls resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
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
class XiCred extends OmSaxHandler
{
    private IParticipant mPP;
    
    public XiCred(IParticipant p, XmlHandlerBase backToHandler, Map atts)
    {
        super(backToHandler, atts);
        mPP = p;
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {
        String content = (String) atts.get("Content");
        String t = (String) atts.get("_type");
        String id = (String) atts.get("_id");
        String url = (String) atts.get("url");
        String pwd = (String) atts.get("password");

        IKeyStore ks = mPP.getItemStore().getRepository().getKeyStore();
        // Any type other than PRIVATEKEY or CERTIFICATE adds nothing.
        BCCredentialType ct = BCCredentialType.fromString(t);

        if( BCCredentialType.PRIVATEKEY == ct ) {
            IPrivateKeyCredential k = ks.addPrivateKeyCredential(id,
                CompressionUtil.getBytesAsStream(
                CompressionUtil.fromCompressedBase64(content)),
                MiscUtil.decodeSecret(pwd));
            k.setUrl(url);
        }
        else if( BCCredentialType.CERTIFICATE == ct ) {
            ICertificateCredential c = ks.addCertificateCredential(id,
                CompressionUtil.getBytesAsStream(
                CompressionUtil.fromCompressedBase64(content)));
            c.setUrl(url);
        }
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "Credential".equals(ln) ) {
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
