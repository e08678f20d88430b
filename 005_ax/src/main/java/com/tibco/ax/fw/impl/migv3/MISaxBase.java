/*
 * Abstract SAX handler base for migration parsing, plus static helpers that write parsed data into
 * a configuration repository. parse feeds the stream to readXml. Each start or end tag is
 * forwarded to the subclass hooks startXmle and endXmle, with its local name and either an
 * attribute map or the element's text. The reset_* methods hand parsing back when a chosen closing
 * tag is reached. The static state is shared by all handlers and is used in this order: realize
 * sets the repository, markHost finds the local host, mark(id, attrs, host) picks the current
 * participant, hook finds their agreement, and mark(std) picks the protocol grammar or binding.
 */
package com.tibco.ax.fw.impl.migv3;

import com.tibco.ax.fw.cfg.common.BCPropertyDataType;
import com.tibco.ax.fw.cfg.common.IPropertyDefinition;
import com.tibco.ax.fw.cfg.common.IPropertyValue;
import com.tibco.ax.fw.cfg.common.IUploadedFile;
import com.tibco.ax.fw.cfg.common.IUploadedFileCatalog;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.cfg.keys.BCCredentialType;
import com.tibco.ax.fw.cfg.opns.IOperationStore;
import com.tibco.ax.fw.cfg.opns.IProtocolGrammar;
import com.tibco.ax.fw.cfg.pprofiles.BCBizContactType;
import com.tibco.ax.fw.cfg.pprofiles.BCParticipantCategory;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreement;
import com.tibco.ax.fw.cfg.pprofiles.IBizAgreementCatalog;
import com.tibco.ax.fw.cfg.pprofiles.IBizContact;
import com.tibco.ax.fw.cfg.pprofiles.IBizLocation;
import com.tibco.ax.fw.cfg.pprofiles.IEnabledProtocol;
import com.tibco.ax.fw.cfg.pprofiles.IPProfileStore;
import com.tibco.ax.fw.cfg.pprofiles.IParticipant;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBinding;
import com.tibco.ax.fw.cfg.pprofiles.IProtocolBindingView;
import com.tibco.ax.fw.util.MiscUtil;
import com.tibco.ax.fw.xml5.XMLException;
import com.tibco.ax.fw.xml5.XmlHandlerBase;
import com.tibco.ax.fw.xml5.XmlParserUtil;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class MISaxBase extends XmlHandlerBase implements ISaxBaseConstants {
	public void parse(InputStream inp) {
		try {
			// Parse failures are printed and rethrown unchecked, so the caller does not go on.
			readXml(XmlParserUtil.createInputSource(inp), null, 0);
		} catch (XMLException e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

	/**
	 * Overridable method to process the start XML element.
	 * 
	 * @param ln
	 *            Element's local name.
	 * @param atts
	 *            Set of XML attributes.
	 */
	protected abstract void startXmle(String ln, Map atts);

	/**
	 * Overridable method to process the end XML element.
	 * 
	 * @param ln
	 *            Element's local name.
	 * @param data
	 *            Element's content.
	 */
	protected abstract void endXmle(String ln, String data);

	protected MISaxBase() {
		super();
	}

	protected MISaxBase(XmlHandlerBase backToHandler) {
		super(backToHandler);
	}

	@Override
	public void startElement(String uri, String ln, String qn, Attributes atts) throws SAXException {
		// The returned text is discarded so that text gathered before this tag is zeroed and not
		// attached to the new element.
		getElementValueAndZero();
		startXmle(ln, XmlParserUtil.attributesToMap(atts));
	}

	@Override
	public void endElement(String uri, String ln, String qn) throws SAXException {
		// Passes the text gathered since the last tag event and zeroes it, so each endXmle call
		// sees only text not yet consumed.
		endXmle(ln, getElementValueAndZero());
	}

	/**
	 * Only "PrivateKeyCredential" maps to a credential type; every other id, including null,
	 * yields null.
	 */
	protected BCCredentialType xref(String id) {
		if ("PrivateKeyCredential".equals(id)) {
			return BCCredentialType.PRIVATEKEY;
		} else {
			return null;
		}
	}

	private void checkpoint() {
		repo().apply();
	}

	/**
	 * Subclasses call this from endXmle with every closing tag, and parsing leaves this handler
	 * only when that tag is </assoc>.
	 */
	protected void reset_assoc(String ln) {
		if ("assoc".equals(ln)) {
			// it's at the end of <assoc>:
			resetDocumentHandler();
		}
	}

	protected void reset_object(String ln) {
		if ("object".equals(ln)) {
			// it's at the end of <object>:
			resetDocumentHandler();
		}
	}

	protected void reset_dir(String ln) {
		if ("dir".equals(ln)) {
			// it's at the end of <dir>:
			resetDocumentHandler();
		}
	}

	/**
	 * Extract the location related parameters from <em>attrs</em> and set them
	 * to the BizLocation <em>loc</em>
	 */
	protected static void setLocation(IBizLocation loc, Map attrs) {
		String v;
		for (Iterator it = attrs.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			v = (String) me.getValue();

			String k = (String) me.getKey();

			// Values of 255 characters or more are cut to their first 255, so a 300-character
			// address keeps 255.
			if (v.length() >= 255) {
				v = v.substring(0, 255);
			}
			// Every entry is echoed to the report, including keys that match no setter below and
			// are therefore ignored.
			MIWriteToReport.printHeading0ln(k + " , " + v);
			if ("Email".equals(k)) {
				loc.setEmail(v);
			} else if ("Phone".equals(k)) {
				loc.setPhone(v);
			} else if ("Address1".equals(k)) {
				loc.setAddr1(v);
			} else if ("Address2".equals(k)) {
				loc.setAddr2(v);
			} else if ("City".equals(k)) {
				loc.setCity(v);
			} else if ("State".equals(k)) {
				loc.setState(v);
			} else if ("Zip".equals(k)) {
				loc.setZip(v);
			} else if ("Country".equals(k)) {
				loc.setCountry(v);
			}
		}
	}

	public static IProtocolGrammar gm() {
		return s_gm;
	}

	public static IProtocolBinding pb() {
		return s_pb;
	}

	public static IBizAgreement ba() {
		return s_ba;
	}

	public static IEnabledProtocol ep() {
		return s_ep;
	}

	public static IParticipant pp() {
		return s_pp;
	}

	/**
	 * Returns the local host.
	 * 
	 * @return host participant
	 */
	public static IParticipant lp() {
		return s_lp;
	}

	/**
	 * Returns the default repository.
	 * 
	 * @return Repository
	 */
	public static IRepository repo() {
		return s_dft;
	}

	/**
	 * Adds a host or partner profile, fills in its main location and contacts
	 * from <em>attrs</em>, and makes it the current participant.
	 */
	public static void mark(String id, Map attrs, boolean host) {
		IPProfileStore ps = repo().getPProfileStore();
		IParticipant p = host ? ps.addHostProfile(id) : ps.addPartnerProfile(id);
		IBizLocation loc = p.getMainLocation();
		String c1;
		// With no attributes the location and contacts stay untouched, but the participant still
		// becomes current.
		if (attrs.size() > 0) {
			setLocation(loc, attrs);
			c1 = (String) attrs.get("SupportCenter");
			MIWriteToReport.printHeading0ln("support contact, " + c1);
			setContact(loc, c1, BCBizContactType.SUPPORT);
			c1 = (String) attrs.get("LegalContact");
			MIWriteToReport.printHeading0ln("legal contact, " + c1);
			setContact(loc, c1, BCBizContactType.LEGAL);
		}
		// pp() returns this, and both hook and mark(std) depend on it, so this overload must run
		// before them.
		s_pp = p;
	}

	/**
	 * Switches to the protocol <em>std</em> for the current participant,
	 * enabling it and locating its grammar or binding.
	 */
	public static void mark(String std) {
		// "tibXML" is treated as the "EZComm" protocol for every lookup that follows.
		if ("tibXML".equals(std)) {
			std = "EZComm";
		}
		s_ep = pp().getEnabledProtocolByName(std);
		if (s_ep == null) {
			IProtocolGrammar g = repo().getOperationStore().getGrammarByName(std);
			if (g == null) {
				MIWriteToReport.printWarning(std + " is not installed, cannot be migrated. ");
				// Clearing the binding keeps the view step below from changing the previous
				// protocol's binding.
				s_pb = null;
			} else {
				s_ep = pp().addEnabledProtocol(g);
			}
		}
		if (s_ep != null) {
			// A host locks the grammar for editing. A partner uses or adds a binding in the
			// current agreement, so hook must have run first.
			if (BCParticipantCategory.HOST == pp().getFlavor()) {
				IOperationStore os = repo().getOperationStore();
				s_gm = (IProtocolGrammar) os.lockForEdit(os.getGrammarByName(std));
			} else {
				IProtocolBinding pb = ba().getBindingByName(std);
				if (pb == null) {
					pb = ba().addBinding(s_ep.getGrammar());
				}
				s_pb = pb;
			}
		}

		if (s_pb != null) {
			IProtocolBindingView[] vs = s_pb.getViews();
			// Both of the first two views are set not to override the base, so the binding must
			// expose at least two views.
			vs[0].setOverrideBase(false);
			vs[1].setOverrideBase(false);
		}
	}

	/**
	 * Finds or creates the agreement between the local host and the current
	 * participant.
	 */
	public static void hook() {
		IPProfileStore ps = repo().getPProfileStore();
		IBizAgreementCatalog cat = ps.getBizAgreementCatalog();
		// The agreement is keyed by the pair (local host, current participant), so markHost and
		// mark(id, attrs, host) must run first.
		IBizAgreement ba = cat.getAgreementByParticipants(lp(), pp());
		if (ba == null) {
			ba = cat.addAgreement(lp(), pp());
		}
		s_ba = ba;
	}

	/**
	 * Remembers the default host of the repository.
	 */
	public static void markHost() {
		// locate the local host and remember it:
		s_lp = repo().getPProfileStore().getDefaultHost();
	}

	/**
	 * Locks the grammar <em>std</em> for editing; only RosettaNet is handled.
	 */
	public static void markGrammar(String std) {
		// Cleared first so that any protocol other than RosettaNet, or a missing grammar, leaves
		// gm() null.
		s_gm = null;
		if (!"RosettaNet".equals(std)) {
			return;
		}
		IOperationStore os = repo().getOperationStore();
		IProtocolGrammar gm = os.getGrammarByName(std);
		if (gm == null) {
			return;
		}
		s_gm = (IProtocolGrammar) os.lockForEdit(gm);
	}

	/**
	 * Null or empty input is returned as is. Otherwise it tries decodeSecret, and if that throws
	 * or yields empty, it falls back to MIConvertText on the original text.
	 */
	public static String decodePWD(String pwd) {
		if (StringUtils.isEmpty(pwd))
			return pwd;
		String p = null;
		try {
			p = MiscUtil.decodeSecret(pwd);
		} catch (Exception e) {
			p = null;
		}
		if (StringUtils.isEmpty(p))
			p = MIConvertText.convertFrom(pwd);
		return p;
	}

	public static String findGUID(String repoPath) {
		String[] ids;
		// StringUtils.split drops empty tokens, so index 4 is the segment right after the prefix:
		// "/tibco/private/ax/uploadedFiles/abc/f" gives "abc". Other paths give "".
		if (repoPath != null && repoPath.startsWith("/tibco/private/ax/uploadedFiles/")) {
			ids = StringUtils.split(repoPath, "/");
			return ids[4];
		} else // it's a normal path of some sort:
			return "";
	}

	/** decode %2E into a DOT */
	public static String decodeForDot(String id) {
		// Applied to property keys so that encoded names such as "a%2Eb" match item keys like
		// "a.b".
		return StringUtils.replace(id, "%2E", ".");
	}

	/**
	 * Null or colon-free input gives 0. "08:30" gives (8*60+30)*60 = 30600 seconds, and any
	 * further fields are ignored.
	 */
	public static int hhmmToSecs(String hhmm) {
		if (hhmm == null || hhmm.indexOf(":") < 0)
			return 0;
		String[] ids = StringUtils.split(hhmm, ":");
		int hr = Integer.parseInt(ids[0]);
		int mn = Integer.parseInt(ids[1]);
		// return seconds in this day:
		return (hr * 60 + mn) * 60;
	}

	/**
	 * Matches full English month names in any case to 1 through 12, and returns -1 for anything
	 * else, including null.
	 */
	public static int monthToInt(String mth) {
		if ("january".equalsIgnoreCase(mth))
			return 1;
		else if ("february".equalsIgnoreCase(mth))
			return 2;
		else if ("march".equalsIgnoreCase(mth))
			return 3;
		else if ("april".equalsIgnoreCase(mth))
			return 4;
		else if ("may".equalsIgnoreCase(mth))
			return 5;
		else if ("june".equalsIgnoreCase(mth))
			return 6;
		else if ("july".equalsIgnoreCase(mth))
			return 7;
		else if ("august".equalsIgnoreCase(mth))
			return 8;
		else if ("september".equalsIgnoreCase(mth))
			return 9;
		else if ("october".equalsIgnoreCase(mth))
			return 10;
		else if ("november".equalsIgnoreCase(mth))
			return 11;
		else if ("december".equalsIgnoreCase(mth))
			return 12;
		else
			return -1;
	}

	/**
	 * maybe set properties from <em>xmlProps</em> to <em>itemProps</em>.
	 */
	public static void maybeSetProps(Map xmlProps, Map itemProps) {
		IPropertyValue pv;
		String k, v;
		for (Iterator it = xmlProps.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			k = (String) me.getKey();
			v = (String) me.getValue();
			k = decodeForDot(k);
			// Keys absent from itemProps are skipped before any reporting.
			if ((pv = (IPropertyValue) itemProps.get(k)) == null)
				continue;

			MIWriteToReport.printHeading3ln(k, v);

			IPropertyDefinition def = pv.getDefinition();
			if (BCPropertyDataType.UPLOADED_FILE == def.getFlavor() && StringUtils.isNotEmpty(v)) {
				String lower = v.toLowerCase();

				if ("null".equals(v) || "None".equals(v)) {
					// just skip it
				} else if (lower.startsWith("file://")) {
					IUploadedFileCatalog cat = repo().getCommonStore().getUploadedFileCatalog();
					IUploadedFile ulf = cat.addUploadedFile();
					ulf.setReference(true);
					ulf.setUrl(v);
					pv.setValue(ulf);
				} else {
					MIWriteToReport.printError("Missing file reference \"file://\": " + k + ", " + v);
				}
			} else {
				pv.setValue(v);
			}
		}
	}

	/**
	 * maybe set references from <em>xmlRefs</em> to <em>itemProps</em>.
	 */
	public static void maybeSetRefs(Map xmlRefs, Map itemProps) {
		IPropertyValue pv;
		String k, v, guid;
		IUploadedFile ulf;

		// Fetched once, because every reference below is resolved against the same catalog.
		IUploadedFileCatalog cat = repo().getCommonStore().getUploadedFileCatalog();
		for (Iterator it = xmlRefs.entrySet().iterator(); it.hasNext();) {
			Map.Entry me = (Map.Entry) it.next();
			k = (String) me.getKey();
			v = (String) me.getValue();

			// skip empty references:
			if (StringUtils.isEmpty(v) || "null".equalsIgnoreCase(v)) {
				continue;
			}
			// Repository upload paths resolve to the existing entry named by their GUID. Any other
			// value creates a new reference entry even when no matching property exists.
			if (StringUtils.isNotEmpty(guid = findGUID(v))) {
				ulf = cat.getUploadedFileByName(guid);
			} else {
				ulf = cat.addUploadedFile();
				ulf.setUrl(v);
				ulf.setReference(true);
			}
			k = decodeForDot(k);
			if ((pv = (IPropertyValue) itemProps.get(k)) != null) {
				pv.setValue(ulf);
			}
		}
	}

	/**
	 * Must be called before any helper that uses repo(), since each of them dereferences this
	 * value.
	 */
	public static synchronized void realize(IRepository repo) {
		s_dft = repo;
	}

	/**
	 * Clears only the repository; the other static fields keep their last values.
	 */
	public static synchronized void finz() {
		s_dft = null;
	}

	/**
	 * A null or empty name is ignored. The name is split at the first space, so "A B C" gives "A"
	 * and "B C", and a name without a space supplies the whole string for both parts.
	 */
	protected static void setContact(IBizLocation loc, String c1, BCBizContactType t) {
		if (c1 == null || c1.length() <= 0)
			return;
		int pos = c1.indexOf(" ");
		String c2 = c1;
		if (pos >= 0) {
			c2 = c1.substring(pos + 1);
			c1 = c1.substring(0, pos);
		}
		IBizContact c = loc.addContact(c1, c2, t);
		if (BCBizContactType.SUPPORT == t) {
			loc.setSupportContact(c);
		} else if (BCBizContactType.LEGAL == t) {
			loc.setLegalContact(c);
		}
	}

	/**
	 * Static, so every handler instance shares and overwrites the current grammar, binding,
	 * protocol, agreement and participants.
	 */
	private static IProtocolGrammar s_gm;
	private static IProtocolBinding s_pb;
	private static IEnabledProtocol s_ep;
	private static IBizAgreement s_ba;
	private static IParticipant s_pp;
	private static IParticipant s_lp;
	private static IRepository s_dft;

}
