/*
 * Serializes one participant profile, looked up by alias in a profile store, into XML text and
 * writes it to a URL, a file or a caller's stream. writeOneProfile builds the document top-down: a
 * preamble, a Participant element whose attributes come from writeAttrs, then sections for
 * credentials, domain identities, locations, defaults, enabled protocols and business agreements.
 * Each section method opens an element, loops over a map's values, appends the string returned by
 * a writeOne... helper, and closes the element, so nesting comes purely from concatenation order.
 * No fields are shared: every method builds its own buffer and attribute map, and each protected
 * method can be overridden to change one fragment.
 */
package com.tibco.ax.fw.impl.xi;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCImportExportException;
import com.tibco.ax.fw.cfg.common.IChannelInfo;
import com.tibco.ax.fw.cfg.factory.ConfigurationRepository;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCertExportFormat;
import com.tibco.ax.fw.cfg.keys.ICertificateCredential;
import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.keys.IPasswordCredential;
import com.tibco.ax.fw.cfg.keys.IPrivateKeyCredential;
import com.tibco.ax.fw.cfg.keys.ISharedSecretCredential;
import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.opns.IOperationInfo;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IDomainId;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.util.IPProfileWriter;
import com.tibco.ax.fw.impl.om.OmBizAgreement;
import com.tibco.ax.fw.impl.om.OmBizContact;
import com.tibco.ax.fw.impl.om.OmBizLocation;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmDocExchange;
import com.tibco.ax.fw.impl.om.OmDomainId;
import com.tibco.ax.fw.impl.om.OmEnabledProtocol;
import com.tibco.ax.fw.impl.om.OmEncryptionInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmOperationBinding;
import com.tibco.ax.fw.impl.om.OmParticipant;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmProtocolBinding;
import com.tibco.ax.fw.impl.om.OmProtocolBindingView;
import com.tibco.ax.fw.impl.om.OmRoleBinding;
import com.tibco.ax.fw.impl.om.OmSchdTransmissionsInfo;
import com.tibco.ax.fw.impl.om.OmSigningInfo;
import com.tibco.ax.fw.impl.om.OmStoreItem;
import com.tibco.ax.fw.impl.om.OmUtil;
import com.tibco.ax.fw.impl.om.OmXmlFrag;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.StringUtil;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class XiPProfileWriter
    implements IPProfileWriter, BCConstants
{
    public XiPProfileWriter()
    {
    }

    /**
     * Opens a URLConnection for output and streams the profile through the OutputStream overload.
     * The stream is closed in finally even when serialization fails. Only IOException, from
     * opening, writing or closing, is wrapped in BCImportExportException here; runtime exceptions
     * from building the document pass through unchanged, unlike the File overload.
     */
    public void write(IPProfileStore ps, String alias, URL out)
    {
        try {
            URLConnection conn = out.openConnection();
            // getOutputStream fails on a connection whose doOutput flag is false, so the flag must
            // be set before the stream is requested.
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            try {
                write(ps, alias, os);
            }
            finally {
                os.close();
            }
        }
        catch (IOException e) {
            throw new BCImportExportException(e);
        }
    }

    /**
     * os starts as null so that if the FileOutputStream constructor throws (missing directory, no
     * permission), finally skips close instead of dereferencing null. The catch takes every
     * Exception, so a BCImportExportException raised by the stream overload is wrapped a second
     * time.
     */
    public void write(IPProfileStore ps, String alias, File out)
    {
        try {
            OutputStream os = null;
            try {
                // The assignment inside the argument list sets os before write runs, which lets
                // finally close the file whether or not writing succeeds.
                write(ps, alias, os = new FileOutputStream(out));
            }
            finally {
                if (os != null) {
                    os.close();
                }
            }
        }
        catch (Exception e) {
            throw new BCImportExportException(e);
        }
    }

    /**
     * The whole document is built in memory first and then written in one call. The stream is
     * flushed but never closed here, so the caller keeps ownership; the URL and File overloads
     * close it themselves.
     */
    public void write(IPProfileStore ps, String alias, OutputStream os)
    {
        // If getProfileByName yields null for an unknown alias, the null reaches writeAttrs, whose
        // first call on it throws NullPointerException.
        IParticipant pp = ps.getProfileByName(alias);
        // The cast requires the store to return its OmParticipant implementation; any other
        // IParticipant throws ClassCastException here.
        String s = writeOneProfile((OmParticipant) pp);
        try {
            os.write(StringUtil.stringToBytes(s));
            os.flush();
        }
        catch (IOException e) {
            throw new BCImportExportException(e);
        }
    }

    /**
     * Assembles the full document text. The section order below is the element order in the
     * output. The method writes the closing BC tag but no BC start tag, so the preamble line is
     * the only text written before Participant.
     */
    protected String writeOneProfile(OmParticipant pp)
    {
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, OmUtil.writeBCPreamble());
        // Participant is written as an open start tag, not the self-contained E form, because
        // every section appended below becomes its child until the end tag written afterwards.
        StringUtil.ln(buf,
            XmlParserUtil.formXmlElemWithAttrs("Participant", writeAttrs(pp)));
        buf.append(writeCreds(pp));
        buf.append(writeIds(pp));
        buf.append(writeBizLocs(pp));
        buf.append(writeDefaults(pp));
        buf.append(writeProtocols(pp));
        buf.append(writeBizAgmts(pp));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Participant"));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("BC"));
        return buf.toString();
    }

    /**
     * Variant of writeProtocols that emits, for each enabled protocol, only a Protocol element
     * holding its default domain identity. The Protocols wrapper is written even when no protocol
     * is enabled, giving an empty start/end pair.
     */
    protected String writeProtocolDefaultId(OmParticipant pp)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = pp.getEnabledProtocols().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Protocols"));
        while (iter.hasNext()) {
            OmEnabledProtocol ep = (OmEnabledProtocol) iter.next();
            buf.append(writeOneProtocolDefaultId(ep));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocols"));
        return buf.toString();
    }

    /**
     * Variant that appends writeOneProtocolPrimaryTransport once per enabled protocol. That helper
     * writes a Defaults block without a Protocol wrapper, so the blocks inside Protocols carry no
     * protocol name.
     */
    protected String writeProtocolPrimaryTransport(OmParticipant pp)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = pp.getEnabledProtocols().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Protocols"));
        while (iter.hasNext()) {
            OmEnabledProtocol ep = (OmEnabledProtocol) iter.next();
            buf.append(writeOneProtocolPrimaryTransport(ep));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocols"));
        return buf.toString();
    }

    /**
     * Writes each enabled protocol with only its default document-exchange settings. The Protocol
     * wrapper is built inline instead of through a writeOne helper, and one attribute map is
     * reused for every protocol.
     */
    protected String writeProtocolDefaultDocExchange(OmParticipant pp)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        Iterator iter = pp.getEnabledProtocols().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Protocols"));
        while (iter.hasNext()) {
            OmEnabledProtocol ep = (OmEnabledProtocol) iter.next();
            // Clearing before each protocol keeps the previous protocol's _id and description from
            // leaking into this element's attributes.
            m.clear();
            m.put("_id", ep.getName());
            m.put("description", ep.getDescription());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Protocol", m));
            StringUtil.ln(buf, XmlParserUtil.toStartElement("Defaults"));
            buf.append(writeOneDefaultDocExchange(ep));
            StringUtil.ln(buf, XmlParserUtil.toEndElement("Defaults"));
            StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocol"));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocols"));
        return buf.toString();
    }

    /**
     * Outline listing each enabled protocol by name and description only; every Protocol element
     * is an empty start/end pair.
     */
    protected String writeProtocolNames(OmParticipant pp)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = pp.getEnabledProtocols().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Protocols"));
        while (iter.hasNext()) {
            OmEnabledProtocol ep = (OmEnabledProtocol) iter.next();
            buf.append(writeOneProtocolName(ep));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocols"));
        return buf.toString();
    }

    /**
     * Writes each protocol with only its transports. A protocol without transports still gets a
     * Protocol pair, but it is empty because writeProtocolTxs returns "" in that case.
     */
    protected String writeProtocolTransports(OmParticipant pp)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = pp.getEnabledProtocols().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Protocols"));
        while (iter.hasNext()) {
            OmEnabledProtocol ep = (OmEnabledProtocol) iter.next();
            buf.append(writeOneProtocolTxs(ep));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocols"));
        return buf.toString();
    }

    /**
     * Full protocol section used by writeOneProfile: one complete Protocol element per value in
     * the participant's enabled-protocol map.
     */
    protected String writeProtocols(OmParticipant pp)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = pp.getEnabledProtocols().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Protocols"));
        while (iter.hasNext()) {
            OmEnabledProtocol ep = (OmEnabledProtocol) iter.next();
            buf.append(writeOneProtocol(ep));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocols"));
        return buf.toString();
    }

    /**
     * Children are appended in a fixed order: Properties, RoleBindings, Transports (omitted when
     * there are none), whatever writeInboundTransportConfigs returns, and Defaults. The Protocol
     * start tag carries only the name and description.
     */
    protected String writeOneProtocol(OmEnabledProtocol ep)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", ep.getName());
        m.put("description", ep.getDescription());
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Protocol", m));
        buf.append(writeProtocolProps(ep));
        buf.append(writeRoleBindings(ep));
        buf.append(writeProtocolTxs(ep));
        buf.append(writeInboundTransportConfigs(ep));
        buf.append(writeDefaults(ep));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocol"));
        return buf.toString();
    }

    /**
     * Smallest protocol form: name and description, no children.
     */
    protected String writeOneProtocolName(OmEnabledProtocol ep)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", ep.getName());
        m.put("description", ep.getDescription());
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Protocol", m));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocol"));
        return buf.toString();
    }

    /**
     * Protocol element that carries only the Transports child from writeProtocolTxs.
     */
    protected String writeOneProtocolTxs(OmEnabledProtocol ep)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", ep.getName());
        m.put("description", ep.getDescription());
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Protocol", m));
        buf.append(writeProtocolTxs(ep));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocol"));
        return buf.toString();
    }

    /**
     * Merges two property fragments, the protocol properties and the scheduled-transmission
     * settings, into one Properties element. writeProps returns "" for a null fragment, so a
     * missing part adds nothing. The Properties pair itself is always written, even when both
     * parts are empty.
     */
    protected String writeProtocolProps(OmEnabledProtocol ep)
    {
        String s1 = writeProps(ep.getProtocolPropertiesFrag());
        OmSchdTransmissionsInfo si =
            (OmSchdTransmissionsInfo) ep.getSchdTransmissionsInfo();
        // A protocol without scheduled-transmission info passes null on, and writeProps returns ""
        // for it instead of throwing.
        String s2 = writeProps(si == null ? null : si.getFrag());
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Properties"));
        // writeProps never returns null, so this check only filters the "" case;
        // StringUtils.isEmpty treats null and "" alike anyway.
        if (!StringUtils.isEmpty(s1)) {
            buf.append(s1);
        }
        if (!StringUtils.isEmpty(s2)) {
            buf.append(s2);
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Properties"));
        return buf.toString();
    }

    /**
     * RoleBindings is always written; each role binding becomes one child that carries only its
     * name.
     */
    protected String writeRoleBindings(OmEnabledProtocol ep)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = ep.getRoleBindings().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("RoleBindings"));
        while (iter.hasNext()) {
            OmRoleBinding rb = (OmRoleBinding) iter.next();
            buf.append(writeOneRoleBinding(rb));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("RoleBindings"));
        return buf.toString();
    }

    /**
     * The E form of the builder is used wherever no end tag follows, so RoleBinding has no
     * children. The newline is appended by hand here instead of through StringUtil.ln.
     */
    protected String writeOneRoleBinding(OmRoleBinding rb)
    {
        return
            new StringBuffer(256)
                .append(XmlParserUtil.formXmlElemWithAttrE("RoleBinding",
                    "_id", rb.getName()))
                .append("\n")
                .toString();
    }

    /**
     * Returns "" when the protocol has no transports, so no empty Transports element is written;
     * otherwise each channel becomes one Transport child.
     */
    protected String writeProtocolTxs(OmEnabledProtocol ep)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = ep.getTransports().values().iterator();
        if (ep.getTransports().size() == 0) {
            return "";
        }
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
        while (iter.hasNext()) {
            OmChannelInfo ci = (OmChannelInfo) iter.next();
            buf.append(writeOneTx(ci));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));
        return buf.toString();
    }

    /**
     * Builds a self-contained Transport element. Fixed attributes are put first, then putAll
     * copies the channel's own properties, which replace any fixed value under the same key. For
     * example, a property named URL overrides ci.getUrl(). The key, script-file and
     * server-certificate references are added last, only when present, so they win over same-named
     * properties.
     */
    protected String writeOneTx(OmChannelInfo ci)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        OmStoreItem k = ci.getKey();
        OmStoreItem c = ci.getCert();
        OmStoreItem f = ci.getFile();
        m.put("_type", ci.getFlavor().toString());
        m.put("_id", ci.getName());
        m.put("isEnabled", new Boolean(ci.isEnabled()));
        m.put("URL", ci.getUrl());
        // From here on, later puts overwrite earlier keys by normal Map semantics; the order of
        // these statements decides which value survives a key clash.
        m.putAll(ci.getProperties());
        if (k != null) {
            m.put("_clientAuthenticationKey", OmUtil.safeGetName(k));
        }
        if (f != null) {
            m.put("_scriptsFile", OmUtil.safeGetName(f));
        }
        if (c != null) {
            m.put("_remoteServerCertificate", OmUtil.safeGetName(c));
        }
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Transport", m));
        return buf.toString();
    }

    /**
     * Credentials is always written, with one Credential child per value in the participant's
     * credential map.
     */
    protected String writeCreds(OmParticipant pp)
    {
        StringBuffer sb = StringUtil.sb(256);
        Iterator iter = pp.getCredentials().values().iterator();
        StringUtil.ln(sb, XmlParserUtil.toStartElement("Credentials"));
        while (iter.hasNext()) {
            ICredential c = (ICredential) iter.next();
            sb.append(writeOneCred(c));
        }
        StringUtil.ln(sb, XmlParserUtil.toEndElement("Credentials"));
        return sb.toString();
    }

    /**
     * Every credential is cast to OmKeyStoreItem up front, so a credential of another class throws
     * ClassCastException before any branch runs. The instanceof tests run in order (private key,
     * certificate, password, shared secret), and the first match wins. A credential matching none
     * of them gets only _id, type and description.
     */
    protected String writeOneCred(ICredential cred)
    {
        OmKeyStoreItem ki = (OmKeyStoreItem) cred;
        StringBuffer sb = StringUtil.sb(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", cred.getName());
        m.put("type", cred.getFlavor());
        if (cred instanceof IPrivateKeyCredential) {
            IPrivateKeyCredential pc = (IPrivateKeyCredential) cred;
            String p = ki.getPassword();
            // The private key is exported as PKCS12 with every certificate in its path, then
            // compressed and Base64-encoded so the binary blob fits in an XML attribute value.
            String s =
                CompressionUtil.toCompressedBase64(pc
                    .export(BCCertExportFormat.PKCS12_WITH_ALL_CERTS_IN_PATH, p));
            m.put("password", p);
            m.put("url", cred.getUrl());
            m.put("Content", s);
        
        }
        else if (cred instanceof ICertificateCredential) {
            ICertificateCredential cc = (ICertificateCredential) cred;
            // Certificates are exported as PKCS7 with the whole certificate path and encoded the
            // same way.
            byte[] b =
                cc.exportCertificate(BCCertExportFormat.PKCS7_WITH_ALL_CERTS_IN_PATH);
            // When MiscUtil.isEmptyArray reports the export empty, a fixed literal is stored
            // instead of calling the compressor.
            String s = MiscUtil.isEmptyArray(b) ? "xxx" : CompressionUtil.toCompressedBase64(b);
            m.put("url", cred.getUrl());
            m.put("Content", s);
        
        }
        else if (cred instanceof IPasswordCredential) {
            IPasswordCredential pc = (IPasswordCredential) cred;
            String u = pc.getUsername();
            String p = ki.getPassword();
            m.put("username", u);
            m.put("password", p);
        
        }
        else if (cred instanceof ISharedSecretCredential) {
            String s = ki.getPassword();
            m.put("sharedSecret", s);
        }
        // description is put after the type-specific attributes, so it always comes last in the
        // map.
        m.put("description", cred.getDescription());
        StringUtil.ln(sb, XmlParserUtil.formXmlElemWithAttrsE("Credential", m));
        return sb.toString();
    }

    /**
     * DomainIds is always written, with one DomainId child per identity in the participant's
     * domain-identity map.
     */
    protected String writeIds(OmParticipant pp)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = pp.getDomainIdentities().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("DomainIds"));
        while (iter.hasNext()) {
            OmDomainId id = (OmDomainId) iter.next();
            buf.append(writeOneId(id));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("DomainIds"));
        return buf.toString();
    }

    /**
     * Self-contained DomainId with name, domain type name and identity. Here getDomainType() is
     * dereferenced directly, while the default-identity writers pass it through
     * OmUtil.safeGetName.
     */
    protected String writeOneId(OmDomainId id)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", id.getName());
        m.put("domain", id.getDomainType().getName());
        m.put("domId", id.getIdentity());
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("DomainId", m));
        return buf.toString();
    }

    /**
     * Locations is always written, with one Location per value in the participant's location map.
     */
    protected String writeBizLocs(OmParticipant pp)
    {
        Iterator iter = pp.getLocations().values().iterator();
        StringBuffer buf = new StringBuffer(256);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Locations"));
        while (iter.hasNext()) {
            OmBizLocation loc = (OmBizLocation) iter.next();
            buf.append(writeOneBizLoc(loc));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Locations"));
        return buf.toString();
    }

    /**
     * Variant that writes only the main location. A null main location would reach writeOneBizLoc,
     * whose first call on it throws NullPointerException.
     */
    protected String writeMainBizLoc(OmParticipant pp)
    {
        OmBizLocation loc = (OmBizLocation) pp.getMainLocation();
        StringBuffer buf = new StringBuffer(256);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Locations"));
        buf.append(writeOneBizLoc(loc));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Locations"));
        return buf.toString();
    }

    /**
     * Address fields are written as attributes. The legal and support contacts are added only when
     * set, and only as name references. A location without contacts becomes a self-contained
     * element; otherwise the start tag is left open so the Contacts block nests inside it.
     */
    protected String writeOneBizLoc(OmBizLocation loc)
    {
        IBizContact bc;
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", loc.getName());
        m.put("addr1", loc.getAddr1());
        m.put("addr2", loc.getAddr2());
        m.put("addr3", loc.getAddr3());
        m.put("city", loc.getCity());
        m.put("country", loc.getCountry());
        m.put("email", loc.getEmail());
        m.put("fax", loc.getFax());
        m.put("phone", loc.getPhone());
        m.put("state", loc.getState());
        // bc is assigned inside each condition, so the same variable serves both lookups without a
        // second call to either getter.
        if ((bc = loc.getLegalContact()) != null) {
            m.put("legal", bc.getName());
        }
        if ((bc = loc.getSupportContact()) != null) {
            m.put("support", bc.getName());
        }
        if (loc.getContacts().size() == 0) {
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Location", m));
        }
        else {
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Location", m));
            buf.append(writeBizContacts(loc));
            StringUtil.ln(buf, XmlParserUtil.toEndElement("Location"));
        }
        return buf.toString();
    }

    /**
     * Returns "" for no contacts. writeOneBizLoc already takes the self-contained branch in that
     * case, but this method still guards the empty case on its own.
     */
    protected String writeBizContacts(OmBizLocation loc)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = loc.getContacts().values().iterator();
        if (loc.getContacts().size() == 0) {
            return "";
        }
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Contacts"));
        while (iter.hasNext()) {
            OmBizContact con = (OmBizContact) iter.next();
            buf.append(writeOneBizCont(con));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Contacts"));
        return buf.toString();
    }

    /**
     * Self-contained Contact element: contact type, names and numbers as attributes, no children.
     */
    protected String writeOneBizCont(OmBizContact c)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", c.getName());
        m.put("type", c.getContactFlavor());
        m.put("fname", c.getFirstName());
        m.put("lname", c.getLastName());
        m.put("email", c.getEmail());
        m.put("fax", c.getFax());
        m.put("pager", c.getPager());
        m.put("phone", c.getPhone());
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Contact", m));
        return buf.toString();
    }

    /**
     * Writes the participant-level Defaults element with Transports and DocExchanges children. The
     * SSL, SigningInfo and EncryptionInfo entries are each written only behind a null check on
     * their source, and one map is cleared before each info element is filled.
     */
    protected String writeDefaults(OmParticipant pp)
    {
        ICredential c = null;
        ISigningInfo si = null;
        IEncryptionInfo ei = null;
        Map m = MiscUtil.newListMap();
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Defaults"));
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
        if (c != null) {
            StringUtil.ln(
                buf,
                XmlParserUtil.formXmlElemWithAttrE("SSL", "credential",
                    OmUtil.safeGetName(c)));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));
        StringUtil.ln(buf, XmlParserUtil.toStartElement("DocExchanges"));
        if (si != null) {
            m.clear();
            m.put("_id", si.getName());
            m.put("credential", OmUtil.safeGetName(si.getCredential()));
            m.put("algorithm", si.getAlgorithm().toString());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("SigningInfo", m));
        }
        if (ei != null) {
            m.clear();
            m.put("_id", ei.getName());
            m.put("credential", OmUtil.safeGetName(ei.getCredential()));
            m.put("algorithm", ei.getAlgorithm().toString());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("EncryptionInfo", m));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("DocExchanges"));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Defaults"));
        return buf.toString();
    }

    /**
     * Wraps writeDefaultId in a Protocol element named after the protocol.
     */
    protected String writeOneProtocolDefaultId(OmEnabledProtocol ep)
    {
        StringBuffer buf = new StringBuffer(256);
        Map m = MiscUtil.newListMap();
        m.put("_id", ep.getName());
        m.put("description", ep.getDescription());
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Protocol", m));
        buf.append(writeDefaultId(ep));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Protocol"));
        return buf.toString();
    }

    /**
     * Writes a Defaults/Transports pair in which a Primary reference appears only when the channel
     * is non-null.
     */
    protected String writeOneProtocolPrimaryTransport(OmEnabledProtocol ep)
    {
        IChannelInfo channel = null;
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Defaults"));
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
        if (channel != null) {
            StringUtil.ln(
                buf,
                XmlParserUtil.formXmlElemWithAttrE("Primary", "_id",
                    OmUtil.safeGetName(channel)));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Defaults"));
        return buf.toString();
    }

    /**
     * Unlike writeOneDefaultId, this always writes a DomainId inside Defaults. When the protocol
     * has no default identity the map stays empty, so DomainId is written with no attributes.
     */
    protected String writeDefaultId(OmEnabledProtocol ep)
    {
        IDomainId id = ep.getDefaultDomainId();
        Map m = MiscUtil.newListMap();
        StringBuffer buf = StringUtil.sb(1024);
        if (id != null) {
            m.clear();
            m.put("_id", OmUtil.safeGetName(id));
            m.put("domain", OmUtil.safeGetName(id.getDomainType()));
            m.put("domId", id.getIdentity());
        }
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Defaults"));
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("DomainId", m));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Defaults"));
        return buf.toString();
    }

    /**
     * Concatenates three optional parts. Each returns "" when it has nothing to write, so the
     * result can be an empty Defaults pair.
     */
    protected String writeDefaults(OmEnabledProtocol ep)
    {
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Defaults"));
        buf.append(writeOneDefaultId(ep));
        buf.append(writeOneDefaultTxs(ep));
        buf.append(writeOneDefaultDocExchange(ep));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Defaults"));
        return buf.toString();
    }

    /**
     * Returns "" when the protocol has no default domain identity, so the enclosing Defaults omits
     * DomainId instead of writing an empty one.
     */
    protected String writeOneDefaultId(OmEnabledProtocol ep)
    {
        String retval = "";
        IDomainId id = ep.getDefaultDomainId();
        if (id != null) {
            StringBuffer buf = StringUtil.sb(1024);
            Map m = MiscUtil.newListMap();
            m.clear();
            m.put("_id", OmUtil.safeGetName(id));
            m.put("domain", OmUtil.safeGetName(id.getDomainType()));
            m.put("domId", id.getIdentity());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("DomainId", m));
            retval = buf.toString();
        }
        return retval;
    }

    /**
     * Writes Transports only when at least one of the SSL credential, primary, backup or error
     * channel is set, with children in that fixed order; otherwise returns "".
     */
    protected String writeOneDefaultTxs(OmEnabledProtocol ep)
    {
        String retval = "";
        ICredential c = null;
        IChannelInfo p = null;
        IChannelInfo b = null;
        IChannelInfo e = null;
        if (c != null || p != null || b != null || e != null) {
            StringBuffer buf = StringUtil.sb(1024);
            StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
            if (c != null) {
                StringUtil.ln(
                    buf,
                    XmlParserUtil.formXmlElemWithAttrE("SSL", "credential",
                        OmUtil.safeGetName(c)));
            }
            if (p != null) {
                StringUtil.ln(
                    buf,
                    XmlParserUtil.formXmlElemWithAttrE("Primary", "_id",
                        OmUtil.safeGetName(p)));
            }
            if (b != null) {
                StringUtil.ln(
                    buf,
                    XmlParserUtil.formXmlElemWithAttrE("Backup", "_id",
                        OmUtil.safeGetName(b)));
            }
            if (e != null) {
                StringUtil.ln(
                    buf,
                    XmlParserUtil.formXmlElemWithAttrE("Error", "_id",
                        OmUtil.safeGetName(e)));
            }
            StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));
            retval = buf.toString();
        }
        return retval;
    }

    /**
     * Writes DocExchanges only when signing or encryption info is set, SigningInfo first. The
     * shared map is cleared before each element; otherwise returns "".
     */
    protected String writeOneDefaultDocExchange(OmEnabledProtocol ep)
    {
        String retval = "";
        ISigningInfo si = null;
        IEncryptionInfo ei = null;
        if (si != null || ei != null) {
            StringBuffer buf = StringUtil.sb(1024);
            Map m = MiscUtil.newListMap();
            StringUtil.ln(buf, XmlParserUtil.toStartElement("DocExchanges"));
            if (si != null) {
                m.clear();
                m.put("_id", si.getName());
                m.put("credential", OmUtil.safeGetName(si.getCredential()));
                m.put("algorithm", si.getAlgorithm().toString());
                StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("SigningInfo", m));
            }
            if (ei != null) {
                m.clear();
                m.put("_id", ei.getName());
                m.put("credential", OmUtil.safeGetName(ei.getCredential()));
                m.put("algorithm", ei.getAlgorithm().toString());
                StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("EncryptionInfo", m));
            }
            StringUtil.ln(buf, XmlParserUtil.toEndElement("DocExchanges"));
            retval = buf.toString();
        }
        return retval;
    }

    /**
     * Attributes for the Participant start tag. _pid is the parent organisation's name, or "" when
     * there is none. For example, a top-level participant gets an empty _pid, while one under
     * parent "P" gets "P".
     */
    protected Map writeAttrs(OmParticipant pp)
    {
        Map m = MiscUtil.newListMap();
        IParticipant par = pp.getParentOrg();
        m.put("_id", pp.getName());
        m.put("_pid", par == null ? "" : par.getName());
        m.put("description", pp.getDescription());
        m.put("type", pp.getFlavor());
        return m;
    }

    /**
     * Fetches the agreement catalog through OmUtil.ps applied to pp.ss() and delegates to the
     * two-argument overload, which can also be called with any other catalog.
     */
    protected String writeBizAgmts(OmParticipant pp)
    {
        IBizAgreementCatalog bac = OmUtil.ps(pp.ss()).getBizAgreementCatalog();
        return writeBizAgmts(bac, pp);
    }

    /**
     * Agreements is always written, with one Agreement per entry that the catalog returns from
     * getAgreementsWith for this participant.
     */
    protected String writeBizAgmts(IBizAgreementCatalog bac, OmParticipant pp)
    {
        Iterator it = bac.getAgreementsWith(pp).values().iterator();
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Agreements"));
        for (; it.hasNext();) {
            OmBizAgreement ba = (OmBizAgreement) it.next();
            buf.append(writeOneAgreement(pp, ba));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Agreements"));
        return buf.toString();
    }

    /**
     * Writes the agreement from pp's side. The counterparty is named by attribute, and each
     * protocol binding is rendered through the view it returns for pp, so only that side's
     * settings are written. A null counterparty would throw NullPointerException at cp.getName().
     */
    protected String writeOneAgreement(OmParticipant pp, OmBizAgreement ba)
    {
        StringBuffer buf = StringUtil.sb(256);
        Iterator iter = ba.getBindings().values().iterator();
        OmParticipant cp = (OmParticipant) ba.getCounterParty(pp);
        StringUtil.ln(
            buf,
            XmlParserUtil.formXmlElemWithAttr("Agreement",
                "counterParty", cp.getName()));
        StringUtil.ln(buf, XmlParserUtil.toStartElement("ProtocolBindings"));
        while (iter.hasNext()) {
            OmProtocolBinding pb = (OmProtocolBinding) iter.next();
            // getView(pp) picks this participant's perspective of the shared binding; the cast
            // requires the OmProtocolBindingView implementation.
            buf.append(writeOnePB((OmProtocolBindingView) pb.getView(pp)));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("ProtocolBindings"));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Agreement"));
        return buf.toString();
    }

    /**
     * The ProtocolBinding id is the grammar name, not a binding name. Children follow in a fixed
     * order: properties, document exchanges, transports, operations.
     */
    protected String writeOnePB(OmProtocolBindingView pbv)
    {
        IProtocolBinding pb = pbv.getBinding();
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttr("ProtocolBinding",
            "_id", pb.getGrammar().getName()));
        buf.append(writePBVProps(pbv));
        buf.append(writeDocExs(pbv));
        buf.append(writeTransports(pbv));
        buf.append(writeOBs(pbv));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("ProtocolBinding"));
        return buf.toString();
    }

    /**
     * Same merge as writeProtocolProps, but reads the fragments from the binding view, so
     * agreement-level properties are written per side.
     */
    protected String writePBVProps(OmProtocolBindingView pbv)
    {
        String s1 = writeProps(pbv.getProtocolPropertiesFrag());
        OmSchdTransmissionsInfo si =
            (OmSchdTransmissionsInfo) pbv.getSchdTransmissionsInfo();
        String s2 = writeProps(si == null ? null : si.getFrag());
        StringBuffer buf = StringUtil.sb(1024);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Properties"));
        if (!StringUtils.isEmpty(s1)) {
            buf.append(s1);
        }
        if (!StringUtils.isEmpty(s2)) {
            buf.append(s2);
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Properties"));
        return buf.toString();
    }

    /**
     * Exactly two DocExchange children are written: outbound first, tagged with the INIT2RESP
     * direction code, then inbound, tagged with RESP2INIT. Both exchanges must be non-null,
     * because writeOneDocEx dereferences them immediately.
     */
    protected String writeDocExs(OmProtocolBindingView pbv)
    {
        StringBuffer buf = StringUtil.sb(256);
        StringUtil.ln(buf, XmlParserUtil.toStartElement("DocExchanges"));
        OmDocExchange dx = (OmDocExchange) pbv.getOutboundDocExchange();
        buf.append(writeOneDocEx(dx, BCDocExDirection.INIT2RESP.getDirection()));
        dx = (OmDocExchange) pbv.getInboundDocExchange();
        buf.append(writeOneDocEx(dx, BCDocExDirection.RESP2INIT.getDirection()));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("DocExchanges"));
        return buf.toString();
    }

    /**
     * DocExchange gets its name and numeric direction. SigningInfo and EncryptionInfo follow only
     * when the info object exists and has a credential. For example, a signer with credential k1
     * and no encrypter yields one SigningInfo child whose credential attribute is k1. The map is
     * reused and cleared before each child.
     */
    protected String writeOneDocEx(OmDocExchange dx, int dir)
    {
        StringBuffer buf = new StringBuffer(256);
        OmEncryptionInfo ei = (OmEncryptionInfo) dx.getEncrypter();
        OmSigningInfo si = (OmSigningInfo) dx.getSigner();
        Map m = MiscUtil.newListMap();
        m.put("_id", dx.getName());
        m.put("direction", new Integer(dir));
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("DocExchange", m));
        // Checking the credential rather than only the info object skips an info object that has
        // no credential, so c.getName() below never sees null.
        ICredential c = si == null ? null : si.getCredential();
        if (c != null) {
            m.clear();
            m.put("_id", si.getName());
            m.put("credential", c.getName());
            m.put("algorithm", si.getAlgorithm().toString());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("SigningInfo", m));
        }
        c = ei == null ? null : ei.getCredential();
        if (c != null) {
            m.clear();
            m.put("_id", ei.getName());
            m.put("credential", c.getName());
            m.put("algorithm", ei.getAlgorithm().toString());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("EncryptionInfo", m));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("DocExchange"));
        return buf.toString();
    }

    /**
     * Renders a property fragment as an element named after the fragment's type, with one Property
     * per value. Null values become blanks through nullToBlank; for example, property a with no
     * value is written with value "". A null fragment returns "", which the callers rely on to
     * skip missing parts.
     */
    protected String writeProps(OmXmlFrag frag)
    {
        if (frag == null) {
            return "";
        }
        StringBuffer buf = StringUtil.sb(1024);
        String defn = frag.getType().getName();
        Map m = MiscUtil.newListMap();
        StringUtil.ln(buf, XmlParserUtil.toStartElement(defn));
        for (Iterator it = frag.getValues().values().iterator(); it.hasNext();) {
            OmPropertyValue p = (OmPropertyValue) it.next();
            String key = p.getName();
            String v = MiscUtil.nullToBlank(p.getValue());
            m.clear();
            m.put("_id", key);
            m.put("value", v);
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement(defn));
        return buf.toString();
    }

    /**
     * Contributes nothing to the Protocol element; an override's output would land between
     * Transports and Defaults in writeOneProtocol.
     */
    protected String writeInboundTransportConfigs(OmEnabledProtocol ep)
    {
        return "";
    }

    /**
     * Primary, Backup and Error references are written on every call, with each channel passed
     * through OmUtil.safeGetName. AllowedInbound lists each allowed inbound channel by its flavor
     * string, not its name, with its enabled flag. Unlike the other loops, a fresh map is created
     * per channel.
     */
    protected String writeTransports(OmProtocolBindingView pbv)
    {
        StringBuffer buf = StringUtil.sb(1024);
        IChannelInfo p = pbv.getPrimaryTransport();
        IChannelInfo b = pbv.getBackupTransport();
        IChannelInfo e = pbv.getErrorTransport();
        Iterator it = pbv.getAllowedInboundTransports().values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Transports"));
        StringUtil.ln(
            buf,
            XmlParserUtil.formXmlElemWithAttrE("Primary", "_id",
                OmUtil.safeGetName(p)));
        StringUtil.ln(
            buf,
            XmlParserUtil
                .formXmlElemWithAttrE("Backup", "_id", OmUtil.safeGetName(b)));
        StringUtil
            .ln(buf, XmlParserUtil.formXmlElemWithAttrE("Error", "_id",
                OmUtil.safeGetName(e)));
        StringUtil.ln(buf, XmlParserUtil.toStartElement("AllowedInbound"));
        while (it.hasNext()) {
            IChannelInfo ci = (IChannelInfo) it.next();
            String id = ci.getFlavor().toString();
            boolean on = ci.isEnabled();
            Map m = MiscUtil.newListMap();
            m.put("_id", id);
            m.put("isEnabled", new Boolean(on));
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Transport",
                m));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("AllowedInbound"));
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Transports"));
        return buf.toString();
    }

    /**
     * Collects operations through getAllOperations with both boolean flags set and writes one
     * Operation per binding inside Operations.
     */
    protected String writeOBs(OmProtocolBindingView pbv)
    {
        StringBuffer buf = new StringBuffer(256);
        Iterator iter = pbv.getAllOperations(true, true).values().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("Operations"));
        while (iter.hasNext()) {
            OmOperationBinding ob = (OmOperationBinding) iter.next();
            buf.append(writeOneOB(ob));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Operations"));
        return buf.toString();
    }

    /**
     * Operation carries the operation path and both override flags. Nested overrides are written
     * only when the matching flag is true. For example, overrideOI true and overrideAI false
     * yields an OperationOverrides child and no actions child.
     */
    protected String writeOneOB(OmOperationBinding ob)
    {
        StringBuffer buf = StringUtil.sb(256);
        IOperationInfo oi = ob.getOperation();
        boolean overrideOI = ob.isOperationInfoOverridden();
        boolean overrideAI = ob.isActionsOverridden();
        Map m = MiscUtil.newListMap();
        m.put("_id", oi.getPath());
        m.put("operationInfoOverride", new Boolean(overrideOI));
        m.put("actionInfoOverride", new Boolean(overrideAI));
        StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrs("Operation", m));
        if (overrideOI) {
            buf.append(writeOO(ob));
        }
        if (overrideAI) {
            buf.append(writeAO(ob));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("Operation"));
        return buf.toString();
    }

    /**
     * Each overriding operation property becomes a Property. Values go through as-is here, without
     * the nullToBlank step used in writeProps.
     */
    protected String writeOO(OmOperationBinding ob)
    {
        StringBuffer buf = StringUtil.sb(256);
        Iterator iter = ob.getOverridingOperationInfo().values().iterator();
        Map m = MiscUtil.newListMap();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("OperationOverrides"));
        while (iter.hasNext()) {
            OmPropertyValue pv = (OmPropertyValue) iter.next();
            m.clear();
            m.put("_id", pv.getName());
            m.put("value", pv.getValue());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("OperationOverrides"));
        return buf.toString();
    }

    /**
     * Each map entry pairs an action id with a fragment; only the fragment's value map is passed
     * on, keyed by the entry's id, and its type is not written.
     */
    protected String writeAO(OmOperationBinding ob)
    {
        StringBuffer buf = StringUtil.sb(256);
        Iterator iter = ob.getOverridingActionInfos().entrySet().iterator();
        StringUtil.ln(buf, XmlParserUtil.toStartElement("actions"));
        while (iter.hasNext()) {
            Map.Entry me = (Map.Entry) iter.next();
            String key = (String) me.getKey();
            OmXmlFrag f = (OmXmlFrag) me.getValue();
            StringUtil.ln(buf, writeOneAO(key, f.getValues()));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("actions"));
        return buf.toString();
    }

    /**
     * One ActionOverrides element per action id, holding a Property per overridden value from the
     * fragment.
     */
    protected String writeOneAO(String id, Map aos)
    {
        StringBuffer buf = StringUtil.sb(256);
        Iterator iter = aos.values().iterator();
        Map m = MiscUtil.newListMap();
        StringUtil.ln(buf, XmlParserUtil
            .formXmlElemWithAttr("ActionOverrides", "_id", id));
        while (iter.hasNext()) {
            OmPropertyValue pv = (OmPropertyValue) iter.next();
            m.clear();
            m.put("_id", pv.getName());
            m.put("value", pv.getValue());
            StringUtil.ln(buf, XmlParserUtil.formXmlElemWithAttrsE("Property", m));
        }
        StringUtil.ln(buf, XmlParserUtil.toEndElement("ActionOverrides"));
        return buf.toString();
    }

    /**
     * Command-line entry point: args[0] is the profile alias and args[1] the output file path.
     * Exit code 0 is set only after writing and closing succeed; any exception, including missing
     * arguments, is printed and leaves -1. finz runs in finally even on failure, but repo.close is
     * skipped if write throws.
     */
    public static void main(String[] args)
    {
        int rc = -1;
        try {
            ConfigurationRepository.init();
            IRepository repo = ConfigurationRepository.dft().open(null);
            new XiPProfileWriter().write(repo.getPProfileStore(), args[0], new File(
                args[1]));
            repo.close();
            rc = 0;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            ConfigurationRepository.finz();
        }
        // System.exit runs after finally, so the process ends with rc even when other threads are
        // still alive.
        System.exit(rc);
    }
}
