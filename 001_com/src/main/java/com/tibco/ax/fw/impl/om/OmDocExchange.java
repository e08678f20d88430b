/*
 * Holds one document exchange's five security settings (signer, encrypter, PGP signer, PGP
 * encrypter and user signer) as relations to security-info items. Creating an exchange with a
 * parent links a fresh catalog entry for all five through onCreate. clone builds such a copy, then
 * carries over each credential and algorithm. imp reads the settings back from a descriptor
 * element, resolving credential names against the party that signs or encrypts for the stored
 * direction. exp hands credentials to the export descriptor by participant role and writes each
 * setting under one root element.
 */
package com.tibco.ax.fw.impl.om;

import com.tibco.ax.fw.cfg.keys.ICredential;
import com.tibco.ax.fw.cfg.opns.BCDocExDirection;
import com.tibco.ax.fw.cfg.pprofiles.BCEncryptionAlgo;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.BCSigningAlgo;
import com.tibco.ax.fw.cfg.pprofiles.IDocExchange;
import com.tibco.ax.fw.cfg.pprofiles.IEncryptionInfo;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.ISigningInfo;
import com.tibco.ax.fw.cfg.pprofiles.IUserSigningInfo;
import com.tibco.ax.fw.impl.xi.ngix.IDesc;
import com.tibco.ax.fw.impl.xi.ngix.Utils;
import com.tibco.ax.fw.impl.xi.ngix.XDesc;
import com.tibco.ax.fw.util.B2BException;

import javax.xml.stream.XMLStreamReader;

import org.w3c.dom.Element;

/**
 * Defines bi-directional exchange of signing
 * and encryption credentials between trading partners A and B.
 */
public class OmDocExchange extends OmStoreItem 
               implements IDocExchange { 
    /** moniker */
    public static final String MONIKER = "DocExchange";
    public static final String SIGNEROID    = "signerOid";
    public static final String ENCRYPTEROID = "encrypterOid";
    public static final String PGPSIGNEROID       = "pgpSignerOid";
    public static final String PGPENCRYPTEROID    = "pgpEncrypterOid";
    public static final String USERSIGNEROID      = "userSignerOid";
    /**
     * Relation keys under which the five linked security-info items are stored with seti and read
     * back with rel.
     */
    private static final String R_SI = "si";
    private static final String R_EI = "ei";
    private static final String PGP_R_SI = "pgpsi";
    private static final String PGP_R_EI = "pgpei";
    private static final String U_R_SI = "usi";

    /**
     * Retrieves the global moniker.
     * @return String global moniker DocExchange
     */
    public static String getGlobalMoniker() {
        return "DocExchange";
    }

    protected String getMoniker() {
        return getGlobalMoniker();
    }

    /**
     * Unlike the two-argument constructor, this one does not call onCreate itself.
     */
    public OmDocExchange() {
        super(getGlobalMoniker());
    }

    /**
     * Creates the bilateral credential store
     * adds encrypter and signer credentials
     */
    public OmDocExchange(OmStoreItem p, String alias) {
        // onCreate runs right after super so that every relation points at a catalog item before
        // the object is used; clone depends on this, because it writes into the copy's linked
        // items without creating them.
        super(p, getGlobalMoniker(), alias);
        onCreate();
    }

    /**
     * Each getter follows the relation under its key and casts the linked item, so it returns
     * whatever item was last linked there by seti.
     */
    public ISigningInfo getSigner() {
        return (ISigningInfo)rel(R_SI).getItem();
    }

    public ISigningInfo getPGPSigner() {
        return (ISigningInfo)rel(PGP_R_SI).getItem();
    }

    public IEncryptionInfo getEncrypter() {
        return (IEncryptionInfo) rel(R_EI).getItem();
    }

    public IEncryptionInfo getPGPEncrypter() {
        return (IEncryptionInfo) rel(PGP_R_EI).getItem();
    }

    public void setSigner(ISigningInfo si) {
        seti(R_SI, si);
    }

    public void setEncrypter(IEncryptionInfo ei) {
        seti(R_EI, ei);
    }

    public void setPGPSigner(ISigningInfo si) {
        seti(PGP_R_SI, si);
    }

    public void setPGPEncrypter(IEncryptionInfo ei) {
        seti(PGP_R_EI, ei);
    }

    public IUserSigningInfo getUserSigner() {
        return (IUserSigningInfo)rel(U_R_SI).getItem();
    }

    public void setUserSigner(IUserSigningInfo ebicssi) {
        seti(U_R_SI, ebicssi);
    }

    /**
     * Creates the default encrypter, signer, PGP encrypter,
     * PGP signer and user signer in the security info catalog.
     */
    public void onCreate() {
        // Each of the five relations is linked to the item returned by the matching add method of
        // the catalog stored under the SecurityInfoCatalog property.
        OmSecurityInfoCatalog cat = (OmSecurityInfoCatalog)
                OmUtil.sos(m_ss).getProperty("SecurityInfoCatalog");
        seti(R_EI, cat.addEncrypter());

        seti(R_SI, cat.addSigner());

        seti(PGP_R_EI, cat.addPGPEncrypter());
        seti(PGP_R_SI, cat.addPGPSigner());

        seti(U_R_SI, cat.addUserSigner());
    }
    public Object clone(OmStoreItem parent) {
        OmDocExchange cpy;
        // The copy has already linked its own catalog items through onCreate in its constructor,
        // so only the credential and algorithm of each source item are copied and the items
        // themselves stay distinct.
        cpy = new OmDocExchange(parent, this.getName());

        OmEncryptionInfo ei = (OmEncryptionInfo)getEncrypter();
        OmSigningInfo si = (OmSigningInfo)getSigner();
        OmPGPEncryptionInfo pgpei = (OmPGPEncryptionInfo)getPGPEncrypter();
        OmPGPSigningInfo pgpsi = (OmPGPSigningInfo)getPGPSigner();
        IUserSigningInfo usi = getUserSigner();

        // A source relation with no item is skipped, leaving the copy's item as the catalog
        // created it.
        if(ei != null) {
            OmEncryptionInfo ome = (OmEncryptionInfo)cpy.getEncrypter();

            ome.setCredential(ei.getCredential());
            ome.setAlgorithm(ei.getAlgorithm());
        }

        if(si != null) {
            OmSigningInfo oms = (OmSigningInfo)cpy.getSigner();

            oms.setCredential(si.getCredential());
            oms.setAlgorithm(si.getAlgorithm());
        }

        if(pgpei != null) {
            OmPGPEncryptionInfo ome = (OmPGPEncryptionInfo)cpy.getPGPEncrypter();

            ome.setCredential(pgpei.getCredential());
            ome.setAlgorithm(pgpei.getAlgorithm());
        }

        if(pgpsi != null) {
            OmPGPSigningInfo oms = (OmPGPSigningInfo)cpy.getPGPSigner();

            oms.setCredential(pgpsi.getCredential());
            oms.setAlgorithm(pgpsi.getAlgorithm());
        }

        if(usi != null) {
            IUserSigningInfo omu = cpy.getUserSigner();

            omu.setCredential(usi.getCredential());
            omu.setAlgorithm(usi.getAlgorithm());
        }

        return cpy;
    }

    public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
        // The descriptor carries this exchange's exported DOM element; only the first element with
        // each of the five tag names is read.
        Element impElem = (Element)descr.getDescriptor();

        Element siElem = (Element)(impElem.getElementsByTagName("SigningInfo").item(0));
        Element eiElem = (Element)(impElem.getElementsByTagName("EncryptionInfo").item(0));
        Element pgpsiElem = (Element)(impElem.getElementsByTagName("PGPSigningInfo").item(0));
        Element pgpeiElem = (Element)(impElem.getElementsByTagName("PGPEncryptionInfo").item(0));
        Element usiElem = (Element)(impElem.getElementsByTagName("UserSigningInfo").item(0));

        String algSi = siElem.getAttribute("algorithm");
        String algPGPSi = pgpsiElem.getAttribute("algorithm");
        // Algorithm names are mapped before parsing: a plain signing algorithm of MD5, and a PGP
        // signing algorithm of MD2 or MD5, becomes SHA1, compared case-insensitively so that "md5"
        // maps too; the user signing algorithm is taken as written.
        if (algSi.equalsIgnoreCase(BCSigningAlgo.MD5.toString()))
            algSi = BCSigningAlgo.SHA1.toString();
        if (algPGPSi.equalsIgnoreCase(BCSigningAlgo.MD2.toString()) ||
            algPGPSi.equalsIgnoreCase(BCSigningAlgo.MD5.toString()))
           algPGPSi = BCSigningAlgo.SHA1.toString();

        String algEi = eiElem.getAttribute("algorithm");
        String algPGPEi = pgpeiElem.getAttribute("algorithm");
        String algUsi = usiElem.getAttribute("algorithm");
        String credSi = siElem.getAttribute("credential");
        String credEi = eiElem.getAttribute("credential");
        String credPGPSi = pgpsiElem.getAttribute("credential");
        String credPGPEi = pgpeiElem.getAttribute("credential");
        String credUSi = usiElem.getAttribute("credential");

        // Algorithms are applied unconditionally, whereas the credentials below are applied only
        // when their name resolves.
        getSigner().setAlgorithm(BCSigningAlgo.fromString(algSi));
        getEncrypter().setAlgorithm(BCEncryptionAlgo.fromString(algEi));
        getPGPSigner().setAlgorithm(BCSigningAlgo.fromString(algPGPSi));
        getPGPEncrypter().setAlgorithm(BCEncryptionAlgo.fromString(algPGPEi));
        getUserSigner().setAlgorithm(BCSigningAlgo.fromString(algUsi));

        IParticipant sigParty = null,
                     encParty = null;
        IParticipant pA = null, pB = null;
        // A is the host side and B the partner side: a partner importer becomes B with its
        // counterpart as A, and a host importer becomes A.
        if (Utils.isPartner(descr.getImporter())) {
            pA = descr.getCounterImporter();
            pB = descr.getImporter();
        }
        if (Utils.isHost(descr.getImporter())) {
            pB = descr.getCounterImporter();
            pA = descr.getImporter();
        }

        // positive direction: A signs, B encrypts; negative: the reverse
        int dir = Integer.parseInt(impElem.getAttribute("direction"));
        if (dir > 0) {
            sigParty = pA;
            encParty = pB;
        }
        else if (dir < 0) {
            sigParty = pB;
            encParty = pA;
        }

        // Signing credentials (plain, PGP and user) are looked up by name on the signing party and
        // encryption credentials on the encrypting party; for example, with direction 1 and a host
        // importer, credSi is resolved on the importer.
        ICredential sigCred = sigParty.getCredentialByName(credSi);
        ICredential encCred = encParty.getCredentialByName(credEi);
        ICredential pgpsigCred = sigParty.getCredentialByName(credPGPSi);
        ICredential pgpencCred = encParty.getCredentialByName(credPGPEi);
        ICredential usigCred = sigParty.getCredentialByName(credUSi);

        // A name that matches no credential leaves the item's current credential in place rather
        // than clearing it.
        if(sigCred!=null)
            getSigner().setCredential(sigCred);
        if(encCred!=null)
            getEncrypter().setCredential(encCred);
        if(pgpsigCred!=null)
            getPGPSigner().setCredential(pgpsigCred);
        if(pgpencCred!=null)
            getPGPEncrypter().setCredential(pgpencCred);
        if(usigCred!=null)
        	getUserSigner().setCredential(usigCred);
    }

    public Element exp(Element element, XDesc descr) throws B2BException {
        Element rootElem = getExportRoot(element, getGlobalMoniker());

        ICredential sc = getSigner().getCredential();
        ICredential ec = getEncrypter().getCredential();
        ICredential pgpsc = getPGPSigner().getCredential();
        ICredential pgpec = getPGPEncrypter().getCredential();
        ICredential usc = getUserSigner().getCredential();

        // With no credential on any of the five items, null is returned and nothing is added to
        // descr or appended to element.
        if (sc == null &&
            ec == null &&
            pgpsc == null &&
            pgpec == null &&
            usc == null)
            return null;

        IParticipant p = descr.getExporter();
        IParticipant cp = descr.getCounter();
        // For this item the descriptor value is the export pass number, 1 or 2; any other value
        // adds no credentials but still writes the RESP2INIT direction below.
        Integer order = (Integer)descr.getDescriptor();

        // In order 1, a partner exporter hands its signing credentials to descr for the counter
        // participant, and a host exporter hands over its encryption credentials. Order 2 swaps
        // these roles.
        if (order == 1) {
            // Credentials go to addCred under the counter participant cp; the user signer travels
            // only with the signing set, never with the encryption set.
            if (p.getFlavor() == BCParticipantCategory.PARTNER) {
                if (sc != null)
                    descr.addCred(cp, sc);
                if (pgpsc != null)
                    descr.addCred(cp, pgpsc);
                if (usc != null)
                    descr.addCred(cp, usc);
            } else if (p.getFlavor() == BCParticipantCategory.HOST) {
                if (ec != null)
                    descr.addCred(cp, ec);
                if (pgpec != null)
                    descr.addCred(cp, pgpec);
            }
        } else if (order == 2) {
            if (Utils.isHost(p)) {
                if (sc != null)
                    descr.addCred(cp, sc);
                if (pgpsc != null)
                    descr.addCred(cp, pgpsc);
                if (usc != null)
                    descr.addCred(cp, usc);
            }
            else if (Utils.isPartner(p)){
                if (ec != null)
                    descr.addCred(cp, ec);
                if (pgpec != null)
                    descr.addCred(cp, pgpec);
            }
        }

        rootElem.setAttribute("_id", this.getName());
        // Order 1 is written as INIT2RESP and every other order as RESP2INIT; imp later uses the
        // sign of this number to choose which party signs.
        rootElem.setAttribute("direction",
                Integer.toString(order == 1 ?
                        BCDocExDirection.INIT2RESP.getDirection() :
                        BCDocExDirection.RESP2INIT.getDirection()));
        // Each item writes its own child element into rootElem (such as EncryptionInfo with
        // algorithm and credential attributes), which imp later finds by tag name.
        getSigner().exp(rootElem, descr);
        getEncrypter().exp(rootElem, descr);
        getPGPSigner().exp(rootElem, descr);
        getPGPEncrypter().exp(rootElem, descr);
        getUserSigner().exp(rootElem, descr);

        if (element != null)
            element.appendChild(rootElem);
        return rootElem;
    }
}
