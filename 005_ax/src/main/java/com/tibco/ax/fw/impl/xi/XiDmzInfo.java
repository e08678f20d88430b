/*
 * Fills a server's DMZ settings from a DmzInfo element. Credential children become private key
 * credentials in the repository key store, tagged with their _oid, attached to the DMZ info and
 * made its default key when isDefault is "true". Transport children add a transport of the given
 * type, and OmUtil.setCI applies their remaining attributes. The closing DmzInfo tag calls
 * resetDocumentHandler.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDmzInfo;
import com.tibco.ax.fw.impl.om.OmPrivateKeyCredential;
import com.tibco.ax.fw.impl.om.OmSaxHandler;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XmlHandlerBase;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.SAXException;

public
class XiDmzInfo extends OmSaxHandler
{
    private IServerInfo m_si;
    private OmDmzInfo m_dmz;

    public XiDmzInfo(IServerInfo si, XmlHandlerBase backToHandler, Map atts)
    {
        // The base class receives an empty map; the element's attributes are not passed on.
        super(backToHandler, new HashMap());
        m_si = si;
        m_dmz = (OmDmzInfo) m_si.getDmzInfo();
    }

    protected void starte(String uri, String ln, String qn, Map atts)
    throws SAXException
    {
        if( "Credential".equals(ln) ) {
            // The attribute name is lower-case content here, unlike Content in the other
            // credential handlers. _type is read but the credential is always added as a private
            // key.
            String c = (String) atts.get("content");
            String t = (String) atts.get("_type");
            boolean b = "true".equals(atts.get("isDefault"));
            String oid = (String) atts.get("_oid");
            String _id = (String) atts.get("_id");
            String w = (String) atts.get("password");
            byte[] bin = c == null ? null : CompressionUtil.fromCompressedBase64(c);
            InputStream inp = CompressionUtil.getBytesAsStream(bin);
            String pwd = MiscUtil.decodeSecret(w);
            OmPrivateKeyCredential pk = (OmPrivateKeyCredential) m_si. 
                getItemStore().getRepository().
                getKeyStore().addPrivateKeyCredential(_id,
                inp, pwd);
            pk.setValue("oid", oid);
            m_dmz.attachKey(pk);
            if( b ) {
                m_dmz.setDefaultKey(pk);
            }
        }
        else if( "Transport".equals(ln) ) {
            // _id and _type are removed so that setCI receives only the transport settings.
            String _id = (String) atts.remove("_id");
            String t = (String) atts.remove("_type");
            OmChannelInfo ci = (OmChannelInfo) m_dmz.addTransport(_id,
                BCTransportType.fromString(t));
            OmUtil.setCI(ci, atts);
        }
    }

    protected void ende(String uri, String ln, String qn, String data)
    throws SAXException
    {
        if( "DmzInfo".equals(ln) ) {
            resetDocumentHandler();
        }
    }

    public String toXml()
    {
        // Returns an empty string, while the other handlers return null.
        return "";
    }

    public String toStore()
    {
        return "";
    }
}
