/*
 * Static helpers for configuration import and export: they pull elements out of a StAX stream into
 * DOM form, apply an imported transport element's attributes onto an existing or newly added
 * channel, pick host and partner participants, map migratable items to modules, and format sizes
 * and percentages. getImportRoot creates the shared static Document on first use, and getElement
 * and buildElement build every imported element from it, so getImportRoot must run before them.
 * closeImportRoot is then used to skip the rest of a root's content. Elements made this way belong
 * to that Document but are never appended to it.
 */
package com.tibco.ax.fw.impl.xi.ngix;

import com.tibco.ax.fw.cfg.common.BCConstants;
import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.BCTransportType;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IStoreItem;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.systems.IDmzInfo;
import com.tibco.ax.fw.cfg.systems.IServerInfo;
import com.tibco.ax.fw.impl.om.OmCertificateCredential;
import com.tibco.ax.fw.impl.om.OmChannelInfo;
import com.tibco.ax.fw.impl.om.OmInterCommInfo;
import com.tibco.ax.fw.impl.om.OmKeyStoreItem;
import com.tibco.ax.fw.impl.om.OmPropertyValue;
import com.tibco.ax.fw.impl.om.OmUploadedFile;
import com.tibco.ax.fw.impl.xi.mix.IXInstallation;
import com.tibco.ax.fw.impl.xi.mix.IXInterface;
import com.tibco.ax.fw.impl.xi.mix.IXPartnerProfile;
import com.tibco.ax.fw.impl.xi.mix.IXUAC;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.CompressionUtil;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.util.cfgix.modules.IXModule;
import com.tibco.ax.fw.util.cfgix.modules.Installation;
import com.tibco.ax.fw.util.cfgix.modules.Interface;
import com.tibco.ax.fw.util.cfgix.modules.Profile;
import com.tibco.ax.fw.util.cfgix.modules.UAC;
import com.tibco.ax.fw.util.smartmigration.IMigrateable;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class Utils implements BCConstants {

    /**
     * Shared by all callers and created lazily by getImportRoot; it only serves as the factory for
     * imported elements, which stay detached from it.
     */
    private static Document doc;

    /**
     * Finds the channel named by the element's _id on the DMZ or, when dmz is null, among the
     * server's intercomponent transports. Only a DMZ gets a missing transport added, using the
     * _type value; otherwise a missing transport or a null si raises B2BException. Each attribute
     * is then applied, first as a credential or script file reference where its name calls for
     * one, then as a plain property.
     */
    public static void importDmzTransport(Element trp, IDmzInfo dmz, IServerInfo si, BCTrace trace) throws B2BException {

        String id = trp.getAttribute("_id");
        String t = trp.getAttribute("_type");
        // Any value other than a case-insensitive "true", including an absent attribute, leaves
        // the channel disabled.
        boolean enabled = Boolean.valueOf(trp.getAttribute("isEnabled"));
        OmChannelInfo ci;
        if (dmz != null) {
            ci = (OmChannelInfo) dmz.getTransportByName(id);
        } else {
            if (si == null) {
                throw new B2BException("Unknown owner");
            }
            OmInterCommInfo ici = (OmInterCommInfo) si.getIntercomponentsInfo();
            ci = (OmChannelInfo) ici.getTransportByName(id);
        }
        if (ci == null && dmz != null) {
            ci = (OmChannelInfo) dmz.addTransport(id, BCTransportType.fromString(t));
        }
        if (ci == null) {
            throw new B2BException("Unknown transport " + id);
        }
        IRepository repo = ci.getItemStore().getRepository();
        ci.setEnabled(enabled);
        Iterator<Attr> it = Utils.getAttributes(trp);
        while (it.hasNext()) {
            Attr attr = it.next();
            String p = attr.getName();
            String o = attr.getValue();
            // oid is the null-safe copy used for the lookup tests, while o keeps the raw value for
            // setProperty.
            String oid = MiscUtil.nullToBlank(o);
            if ("SSLServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid)) {
                // SSL server credentials are looked up under the DMZ or server that owns the
                // transport, except that a JMS transport is the owner of its own credential.
                IStoreItem owner = dmz != null ? dmz : si;
                if (ci instanceof IJmsTransport)
                    owner = ci;
                OmCertificateCredential cred = (OmCertificateCredential) repo.getKeyStore().getCredentialByName(owner, oid, true);
                // A credential name that resolves to nothing leaves the current certificate
                // unchanged.
                if (cred != null) {
                    ci.setCert(cred);
                }
            }
            else if ("SSHServerCredentialName".equals(p) && StringUtils.isNotEmpty(oid)) {
                // SSH credentials, authentication credentials and host HTTPS identities are looked
                // up with dmz as owner, even when the transport belongs to a server.
                ci.setCert((OmKeyStoreItem) repo.getKeyStore().getCredentialByName(dmz, oid, true));
            }
            else if (("authenticationCredentialName".equals(p) || ("hostHttpsServerIdentityId".equals(p))) && StringUtils.isNotEmpty(oid)) {
                // Authentication credentials and host HTTPS server identities both fill the
                // channel's key slot.
                ci.setKey((OmKeyStoreItem) repo.getKeyStore().getCredentialByName(dmz, oid, true));
            }
            else if (("FileScriptsFile".equals(p) || ("FtpScriptsFile".equals(p))) && StringUtils.isNotEmpty(oid)) {
                // Script files are resolved by oid in the common uploaded-file catalog; an unknown
                // oid is ignored.
                OmUploadedFile uf = (OmUploadedFile) repo.getCommonStore().getUploadedFileCatalog().getUploadedFileByOid(oid);
                if (uf != null) {
                    ci.setFile(uf);
                }
            }
            // Every attribute, including the reference ones above, is also tried as a channel
            // property. Any exception from the lookup or setter is swallowed, so attributes that
            // are not properties are skipped without stopping the import.
            try {
                OmPropertyValue pv = (OmPropertyValue) ci.getPropertyByName(p);
                // Password-flavoured properties arrive encoded and are decoded with
                // MiscUtil.decodeSecret before being stored.
                if (pv != null && pv.getDefinition().getFlavor() == BCPropertyDataType.PASSWORD) {
                    o = MiscUtil.decodeSecret(o);
                }
                if (pv != null) {
                    ci.setProperty(p, o);
                }
            } catch (Exception e) {
                // ignore non-property
            }
        }
        // When a trustedCertificatesFolder attribute is present, its companion Url and Content
        // attributes become a new uploaded file whose content is unpacked from compressed Base64.
        if (Utils.getAttributesMap(trp).get("trustedCertificatesFolder") != null) {
            String tcfUrl = Utils.getAttributesMap(trp).get("trustedCertificatesFolderUrl").getValue();
            String tcfContent = Utils.getAttributesMap(trp).get("trustedCertificatesFolderContent").getValue();
            // The file is added to the catalog before the property check, so it stays there even
            // when the channel has no trustedCertificatesFolder property.
            IUploadedFile up = ci.getItemStore().getRepository().getCommonStore().getUploadedFileCatalog().addUploadedFile();
            up.setReference(false);
            up.setUrl(tcfUrl);
            up.setContent(CompressionUtil.fromCompressedBase64(tcfContent));
            IPropertyValue tcfPv = ci.getPropertyByName("trustedCertificatesFolder");
            if (tcfPv != null) {
                ci.setProperty("trustedCertificatesFolder", up);
            }
        }
    }

    /**
     * A null participant counts as neither host nor partner.
     */
    public static boolean isHost(IParticipant party) {
        return party == null ? false : party.getFlavor() == BCParticipantCategory.HOST;
    }

    public static boolean isPartner(IParticipant party) {
        // GS participants are treated as partners too.
        return party == null ? false : party.getFlavor() == BCParticipantCategory.PARTNER || party.getFlavor() == BCParticipantCategory.GS;
    }

    /**
     * Returns the first partner participant in array order, or null when there is none; null
     * entries are passed over.
     */
    public static IParticipant getPartner(IParticipant[] parties) {
        for (IParticipant p : parties) {
            if (Utils.isPartner(p)) {
                return p;
            }
        }
        return null;
    }

    public static IParticipant getHost(IParticipant[] parties) {
        for (IParticipant p : parties) {
            if (Utils.isHost(p)) {
                return p;
            }
        }
        return null;
    }

    /**
     * Shallow form: returns only the root element with its attributes and leaves the reader on its
     * start tag.
     */
    public static Element getImportRoot(XMLStreamReader reader, String rootName) throws B2BException {
        return getImportRoot(reader, rootName, false);
    }

    /**
     * Advances the reader tag by tag until the start tag of an element named rootName, or of any
     * element when rootName is "*". It returns that element in DOM form, with its whole subtree
     * when deep is true. level counts open elements relative to the starting position; an end tag
     * that closes the element the reader started in drops level below zero and returns null, as
     * does running out of events. Any stream error, including non-whitespace text met by nextTag,
     * is rethrown as B2BException.
     */
    public static Element getImportRoot(XMLStreamReader reader, String rootName, boolean deep) throws B2BException {

        try {
            if (doc == null) {
                DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                doc = builder.newDocument();
            }
            int level = 0;
            boolean start = false, end = false;
            boolean isWild = "*".equals(rootName);
            do {
                if (!reader.hasNext()) {
                    return null;
                }
                switch (reader.nextTag()) {
                    case XMLStreamConstants.START_ELEMENT:
                        level++;
                        start = true;
                        end = false;
                        break;
                    case XMLStreamConstants.END_ELEMENT:
                        level--;
                        end = true;
                        start = false;
                        break;
                }

                // opening tag of the requested root
                if (start && (isWild || rootName.equals(reader.getLocalName()))) {
                    Element elem = getElement(reader);
                    if (deep)
                        elem = buildElement(reader, elem);
                    return elem;
                }

                // closing tag of the requested root
                if (end && rootName.equals(reader.getLocalName())) {
                    // An end tag named rootName is counted back up, so it leaves level unchanged.
                    // For example, starting inside an element, a foreign end tag takes level from
                    // 0 to -1 and ends the search, but an end tag named rootName returns it to 0
                    // and the search goes on.
                    level++;
                }
            } while (level >= 0);
        } catch (Exception e) {
            throw new B2BException(e);
        }

        return null;
    }

    /**
     * Skips forward to the next end tag named rootName and ignores every other tag, so the reader
     * ends just past that root's content; it returns quietly if the stream ends first.
     */
    public static void closeImportRoot(XMLStreamReader reader, String rootName) throws B2BException {

        boolean ok = false;
        try {
            while (!ok) {
                if (!reader.hasNext()) {
                    return;
                }
                switch (reader.nextTag()) {
                    case XMLStreamConstants.END_ELEMENT:
                        if (reader.isEndElement() && rootName.equals(reader.getLocalName())) {
                            ok = true;
                        }
                        break;
                }
            }
        } catch (Exception e) {
            throw new B2BException(e);
        }
    }

    /**
     * Recursively reads child elements into elem until the first unmatched end tag, which is
     * elem's own, so on return the reader sits on that end tag. For <a><b/><c x="1"/></a> entered
     * after <a>, b and c are appended in document order. Non-whitespace text makes nextTag throw,
     * which is wrapped as B2BException, so text content is never copied.
     */
    private static Element buildElement(XMLStreamReader reader, Element elem) throws B2BException {
        try {
            while (true) {
                switch (reader.nextTag()) {
                    case XMLStreamConstants.START_ELEMENT:

                        // <...>
                        elem.appendChild(buildElement(reader, getElement(reader)));

                        break;

                    default:

                        // </...>
                        return elem;
                }
            }
        } catch (Exception e) {
            throw new B2BException(e);
        }
    }

    private static Element getElement(XMLStreamReader reader) throws B2BException {
        // Relies on the static doc created by getImportRoot. Only local names are kept, so
        // namespace prefixes and URIs are dropped from elements and attributes.
        Element elem = doc.createElement(reader.getLocalName());
        int attNum = reader.getAttributeCount();
        for (int i = 0; i < attNum; i++) {
            elem.setAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
        }
        return elem;
    }

    /**
     * Creates an element named rootName in root's Document, or in a new Document when root is
     * null, but does not attach it; callers must append it themselves.
     */
    public static Element getExportRoot(Element root, String rootName) throws B2BException {
        try {
            Document doc = root == null ? DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument() : root.getOwnerDocument();
            return doc.createElement(rootName);
        } catch (Exception e) {
            throw new B2BException(e);
        }
    }

    /**
     * Keys are attribute qualified names. The map is rebuilt on each call, and changing it does
     * not touch the element.
     */
    public static Map<String, Attr> getAttributesMap(Element element) {
        Map<String, Attr> map = new HashMap();
        NamedNodeMap nl = element.getAttributes();
        for (int i = 0, len = nl.getLength(); i < len; i++) {
            Attr item = (Attr) nl.item(i);
            map.put(item.getName(), item);
        }
        return map;
    }

    public static Iterator<Attr> getAttributes(Element element) {
        // Iteration follows the HashMap, not document order.
        return getAttributesMap(element).values().iterator();
    }

    /**
     * Collapses a mixed array of migratable items into at most one module per kind, always ordered
     * Installation, Profile, UAC, Interface whatever the input order. For installations, profiles
     * and UACs only the last item of each kind counts; all interfaces merge into one map from
     * standard to path.
     */
    public static IXModule[] convertMigratables(IMigrateable[] migs) throws B2BException {
        boolean hasIntf = false;
        IXInstallation inst = null;
        IXPartnerProfile prof = null;
        IXUAC uac = null;
        Map<String, String> intfMap = new HashMap<String, String>();
        List<IXModule> mods = new LinkedList<IXModule>();
        for (IMigrateable im : migs) {
            if (im instanceof IXInterface) {
                hasIntf = true;
                IXInterface intf = (IXInterface) im;
                // getStdPath yields the standard, then the path; a null path becomes "/". An
                // interface with a null standard is left out of the map but still causes an
                // Interface module to be added, and a later interface with the same standard
                // replaces the earlier path.
                String std = intf.getStdPath()[0];
                String path = intf.getStdPath()[1];
                path = path == null ? "/" : path;
                if (std != null) {
                    intfMap.put(std, path);
                }
            } else if (im instanceof IXInstallation) {
                inst = (IXInstallation) im;
            } else if (im instanceof IXPartnerProfile) {
                prof = (IXPartnerProfile) im;
            } else if (im instanceof IXUAC) {
                uac = (IXUAC) im;
            }
        }
        if (inst != null)
            mods.add(new Installation());
        if (prof != null)
            mods.add(new Profile(prof.getParties()));
        if (uac != null)
            mods.add(new UAC(uac.getUsers()));
        if (hasIntf) {
            mods.add(new Interface(intfMap));
        }
        return mods.toArray(new IXModule[0]);
    }

    /**
     * Sizes below 1048576 are shown in kB and larger ones in MB, with at most two decimals in the
     * default locale's format: 1536 gives "1.5 kB", and 3145728 gives "3 MB".
     */
    static public final String getSizeStr(double size) {
        String kb = "kB";
        String mb = "MB";

        String dim = size < 1024 * 1024 ? kb : mb;
        double packSize = dim.equals(kb) ? (size / 1024) : (size / (1024 * 1024));
        return new DecimalFormat("#.##").format(packSize) + " " + dim;
    }

    static public final String getPercent(double pos, double total) {
        // pos is capped at total, so pos 50 of total 200 gives "25%", and pos 300 of 200 gives
        // "100%".
        pos = Math.min(pos, total);
        return new DecimalFormat("#.##").format(100 * (pos / total)) + "%";
    }
}
