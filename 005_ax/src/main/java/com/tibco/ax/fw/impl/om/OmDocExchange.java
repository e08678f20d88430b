/*
 * Holds the security settings of one document exchange: a signer, an encrypter, a PGP signer, a
 * PGP encrypter and a user signer, each a single relation filled from the security info catalog on
 * creation. Each setting pairs a credential with an algorithm, and clone builds a new exchange
 * with fresh settings and copies those two values over. Export registers, with the export
 * descriptor, the credentials the counter party needs and writes a direction attribute. Import
 * reads that direction back to decide which participant supplies the signing credentials and which
 * supplies the encryption credentials.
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

public class OmDocExchange extends OmStoreItem implements IDocExchange {
	public final static String MONIKER = "DocExchange";
	public static final String SIGNEROID = "signerOid";
	public static final String ENCRYPTEROID = "encrypterOid";
	public static final String PGPSIGNEROID = "pgpSignerOid";
	public static final String PGPENCRYPTEROID = "pgpEncrypterOid";
	public static final String USERSIGNEROID = "userSignerOid";

	public static String getGlobalMoniker() {
		return MONIKER;
	}

	protected String getMoniker() {
		return MONIKER;
	}

	public OmDocExchange() {
		super(getGlobalMoniker());
	}

	/**
	 * Calls onCreate, so an exchange built with a parent always has all five settings; the
	 * no-argument constructor leaves them unset.
	 */
	public OmDocExchange(OmStoreItem p, String alias) {
		super(p, getGlobalMoniker(), alias);
		onCreate();
	}

	public void onCreate() {
		// The catalog is read from a property of the store, and each call adds five new entries
		// from it and links them.
		OmSecurityInfoCatalog cat = (OmSecurityInfoCatalog) OmUtil.sos(m_ss).getProperty("SecurityInfoCatalog");
		seti(R_EI, cat.addEncrypter());
		seti(R_SI, cat.addSigner());
		seti(R_PGP_EI, cat.addPGPEncrypter());
		seti(R_PGP_SI, cat.addPGPSigner());
		seti(R_U_SI, cat.addUserSigner());
	}

	public ISigningInfo getSigner() {
		return (ISigningInfo) rel(R_SI).getItem();
	}

	public ISigningInfo getPGPSigner(){
		return (ISigningInfo) rel(R_PGP_SI).getItem();
	}

	public IEncryptionInfo getEncrypter() {
		return (IEncryptionInfo) rel(R_EI).getItem();
	}

	public IEncryptionInfo getPGPEncrypter(){
		return (IEncryptionInfo) rel(R_PGP_EI).getItem();
	}

	public void setSigner(ISigningInfo si) {
		seti(R_SI, si);
	}

	public void setEncrypter(IEncryptionInfo ei) {
		seti(R_EI, ei);
	}

	public void setPGPSigner(ISigningInfo si){
		seti(R_PGP_SI, si);
	}

	public void setPGPEncrypter(IEncryptionInfo ei){
		seti(R_PGP_EI, ei);
	}

	public IUserSigningInfo getUserSigner() {
		return (IUserSigningInfo) rel(R_U_SI).getItem();
	}

	public void setUserSigner(IUserSigningInfo ebicssi) {
		seti(R_U_SI, ebicssi);
	}

	/**
	 * The copy is created through the parent constructor, which gives it new catalog entries. Only
	 * the credential and algorithm of each setting are then copied, and a setting that is null
	 * here leaves the copy's fresh entry unchanged.
	 */
	public Object clone(OmStoreItem parent) {
		OmDocExchange cpy = new OmDocExchange(parent, getName());
		OmEncryptionInfo ei = (OmEncryptionInfo) getEncrypter();
		OmSigningInfo si = (OmSigningInfo) getSigner();
		OmPGPEncryptionInfo pgpei = (OmPGPEncryptionInfo) getPGPEncrypter();
		OmPGPSigningInfo pgpsi = (OmPGPSigningInfo) getPGPSigner();
		IUserSigningInfo usi = getUserSigner();
		if (ei != null) {
			OmEncryptionInfo ome = (OmEncryptionInfo) cpy.getEncrypter();
			ome.setCredential(ei.getCredential());
			ome.setAlgorithm(ei.getAlgorithm());
		}
		if (si != null) {
			OmSigningInfo oms = (OmSigningInfo) cpy.getSigner();
			oms.setCredential(si.getCredential());
			oms.setAlgorithm(si.getAlgorithm());
		}
		if (pgpei != null) {
			OmPGPEncryptionInfo ome = (OmPGPEncryptionInfo) cpy.getPGPEncrypter();
			ome.setCredential(pgpei.getCredential());
			ome.setAlgorithm(pgpei.getAlgorithm());
		}
		if (pgpsi != null) {
			OmPGPSigningInfo oms = (OmPGPSigningInfo) cpy.getPGPSigner();
			oms.setCredential(pgpsi.getCredential());
			oms.setAlgorithm(pgpsi.getAlgorithm());
		}
		if (usi != null) {
			IUserSigningInfo omu = cpy.getUserSigner();
			omu.setCredential(usi.getCredential());
			omu.setAlgorithm(usi.getAlgorithm());
		}
		return cpy;

	}

	/**
	 * Reads from the descriptor's element rather than from the reader. All five child elements
	 * must be present, because each is used without a null check. Algorithms are always set, but
	 * credentials only when they are found by name on the chosen participant.
	 */
	public void imp(XMLStreamReader reader, IDesc descr) throws B2BException {
		Element impElem = (Element) descr.getDescriptor();
		Element siElem =  (Element) impElem.getElementsByTagName("SigningInfo").item(0); 
		Element eiElem =  (Element) impElem.getElementsByTagName("EncryptionInfo").item(0);
		Element pgpsiElem = (Element) impElem.getElementsByTagName("PGPSigningInfo").item(0);
		Element pgpeiElem = (Element) impElem.getElementsByTagName("PGPEncryptionInfo").item(0);
		Element usiElem = (Element) impElem.getElementsByTagName("UserSigningInfo").item(0);
		String algSi = siElem.getAttribute("algorithm");
		String algEi = eiElem.getAttribute("algorithm");
		String algPGPSi = pgpsiElem.getAttribute("algorithm");
		String algPGPEi = pgpeiElem.getAttribute("algorithm");
		String algUsi = usiElem.getAttribute("algorithm");
		String credSi = siElem.getAttribute("credential");
		String credEi =	eiElem.getAttribute("credential");
		String credPGPSi = pgpsiElem.getAttribute("credential");
		String credPGPEi = pgpeiElem.getAttribute("credential");
		String credUSi = usiElem.getAttribute("credential");

		getSigner().setAlgorithm(BCSigningAlgo.fromString(algSi));
		getEncrypter().setAlgorithm(BCEncryptionAlgo.fromString(algEi));
		getPGPSigner().setAlgorithm(BCSigningAlgo.fromString(algPGPSi));
		getPGPEncrypter().setAlgorithm(BCEncryptionAlgo.fromString(algPGPEi));
		getUserSigner().setAlgorithm(BCSigningAlgo.fromString(algUsi));

		//set credential to each of the signing/encryption info instances
		IParticipant pA, pB, sigParty, encParty;
		pA = pB =  sigParty = encParty = null;
		// pA ends up as the importer when the importer is a host, and as the counter importer when
		// the importer is a partner; pB is the other side.
		if (Utils.isPartner(descr.getImporter())) {
			pA = descr.getCounterImporter();
			pB = descr.getImporter();
		}
		if (Utils.isHost(descr.getImporter())) {
			pA = descr.getImporter();
			pB = descr.getCounterImporter();
		}
		// The sign of direction chooses the roles: positive means pA supplies all signing
		// credentials and pB the encryption ones, and negative swaps them. For example, direction
		// -1 with a host importer looks up the signing credentials on the counter importer.
		int dir = Integer.parseInt(impElem.getAttribute("direction"));
		if (dir > 0) {
			sigParty = pA;
			encParty = pB;
		}
		else if (dir < 0) {
			sigParty = pB;
			encParty = pA;
		}
		ICredential sigCred = sigParty.getCredentialByName(credSi);
		ICredential encCred = encParty.getCredentialByName(credEi);
		ICredential pgpsigCred = sigParty.getCredentialByName(credPGPSi);
		ICredential pgpencCred = encParty.getCredentialByName(credPGPEi);
		ICredential usigCred = sigParty.getCredentialByName(credUSi);
		if (sigCred != null)
			getSigner().setCredential(sigCred);
		if (encCred != null)
			getEncrypter().setCredential(encCred);
		if (pgpsigCred != null)
			getPGPSigner().setCredential(pgpsigCred);
		if (pgpencCred != null)
			getPGPEncrypter().setCredential(pgpencCred);
		if (usigCred != null)
			getUserSigner().setCredential(usigCred);
	}

	/**
	 * Returns null and appends nothing when none of the five settings has a credential.
	 */
	public Element exp(Element element, XDesc descr) throws B2BException {
		Element rootElem = getExportRoot(element, MONIKER);

		ICredential sc = getSigner().getCredential();
		ICredential ec = getEncrypter().getCredential();
		ICredential pgpsc = getPGPSigner().getCredential();
		ICredential pgpec =	getPGPEncrypter().getCredential();
		ICredential usc = getUserSigner().getCredential();
		if (sc == null && ec == null && pgpsc == null && pgpec == null && usc == null) {
			return null;
		}

		// handle signer and encrypter credentials
		IParticipant p = descr.getExporter();
		IParticipant cp = descr.getCounter();
		// The descriptor carries the order, 1 or 2. Any other value registers no credentials and
		// still writes the direction used for order 2.
		Integer order = (Integer)descr.getDescriptor();

		// With order 1, a partner exporter registers its signing credentials (signer, PGP signer,
		// user signer) for the counter party, and a host exporter registers its encryption
		// credentials. Order 2 reverses this. For example, order 2 with a host exporter adds sc,
		// pgpsc and usc, but not ec or pgpec.
		if (order.intValue() == 1) {
			if (p.getFlavor() == BCParticipantCategory.PARTNER) {
				if (sc != null) {
					descr.addCred(cp,sc);
				}
				if (pgpsc != null) {
					descr.addCred(cp,pgpsc);
				}
				if (usc != null) {
					descr.addCred(cp,usc);
				}
			} else if (p.getFlavor() == BCParticipantCategory.HOST) {
				if (ec != null) {
					descr.addCred(cp,ec);
				}
				if (pgpec != null) {
					descr.addCred(cp,pgpec);
				}
			}
		} else if(order.intValue() == 2) {
			if (Utils.isHost(p)) {
				if (sc != null) {
					descr.addCred(cp,sc);
				}
				if (pgpsc != null) {
					descr.addCred(cp,pgpsc);
				}
				if (usc != null) {
					descr.addCred(cp,usc);
				}
			} else if (Utils.isPartner(p)) {
				if (ec != null) {
					descr.addCred(cp,ec);
				}
				if (pgpec != null) {
					descr.addCred(cp,pgpec);
				}
			}
		}

		rootElem.setAttribute("_id", getName());
		// Order 1 is written as the initiator-to-responder direction and anything else as
		// responder-to-initiator; imp later uses only the sign of this number.
		rootElem.setAttribute("direction",
				Integer.toString(order.intValue() == 1 ? BCDocExDirection.INIT2RESP.getDirection()
						: BCDocExDirection.RESP2INIT.getDirection()));

		// All five settings are exported, including those without a credential.
		getSigner().exp(rootElem, descr);
		getEncrypter().exp(rootElem, descr);
		getPGPSigner().exp(rootElem, descr);
		getPGPEncrypter().exp(rootElem, descr);
		getUserSigner().exp(rootElem, descr);
		
		if (element != null)
			element.appendChild(rootElem);
		return rootElem;
	}

	/**
	 * Relation names for the five settings, each holding a single item.
	 */
	private static final String R_SI = "si";
	private static final String R_EI = "ei";
	private static final String R_PGP_SI = "pgpsi";
	private static final String R_PGP_EI = "pgpei";
	private static final String R_U_SI = "usi";
}
