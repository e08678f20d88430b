/*
 * Helpers for an ebXML message simulator: reading an inbound ebXML message from a raw socket,
 * building outbound MIME body parts (plain or encrypted), adding AckRequested and SyncReply
 * headers, building a receipt acknowledgment, and opening the outbound socket. readSocket parses
 * the HTTP headers and reads the body by Content-Length. It then rebuilds a small MIME message and
 * passes it through unpackMimeMessage and then unpackSOAPMessage. On the send side, encode picks a
 * content ID and calls encodePayload, which either wraps the file as it is or runs encrypt and
 * getEncrptedData before encodeBodypart. Configurable values are read from the static Props
 * settings, so results depend on what Props holds when each method runs.
 */
package com.tibco.ax.ebxml.simulator;

import com.tibco.ax.ebxml.ebxmltags.AckRequested;
import com.tibco.ax.ebxml.ebxmltags.EBXMLBuildException;
import com.tibco.ax.ebxml.ebxmltags.EBXMLMSMessage;
import com.tibco.ax.ebxml.ebxmltags.EBXMLParseException;
import com.tibco.ax.ebxml.ebxmltags.MessagePartNRInformation;
import com.tibco.ax.ebxml.ebxmltags.NonRepudiationInformation;
import com.tibco.ax.ebxml.ebxmltags.PartyInfoType;
import com.tibco.ax.ebxml.ebxmltags.ProcessSpecificationType;
import com.tibco.ax.ebxml.ebxmltags.ReceiptAcknowledgment;
import com.tibco.ax.ebxml.ebxmltags.Reference;
import com.tibco.ax.ebxml.ebxmltags.ReferenceType;
import com.tibco.ax.ebxml.ebxmltags.RoleType;
import com.tibco.ax.ebxml.ebxmltags.SyncReply;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLBusinessSignals;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLMessagesUtil;
import com.tibco.ax.ebxml.ebxmltags.runtime.EBXMLSoapEnv;
import com.tibco.ax.ebxml.mime.EBXMLMimeReader;
import com.tibco.ax.ebxml.security.EBXMLXmlEncryption;
import com.tibco.ax.ebxml.soap.BCSOAPException;
import com.tibco.ax.fw.ediint.SMIMEEncryption;
import com.tibco.ax.fw.ediint.util.InputStreamDataSource;
import com.tibco.ax.fw.mime.BCMimeBodyPart;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.TracerFactory;
import com.tibco.security.ssl.DefaultCertificateVerifier;
import com.tibco.security.ssl.SSLClient;
import com.tibco.security.ssl.SSLFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.activation.DataHandler;
import javax.mail.Header;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class SimulatorUtil {
	static Logger logger = Logger.getLogger(SimulatorUtil.class.getName());

	/**
	 * Reads one HTTP request from the socket without closing it. Only the Content-Type, Message-ID
	 * and Content-Length headers are kept, and all other headers are dropped.
	 */
	public static EBXMLMSMessage readSocket(Socket s) throws Exception {
		InputStream is = new BufferedInputStream(s.getInputStream());
		// InternetHeaders consumes the stream up to the blank line that ends the header block,
		// which leaves is positioned at the start of the body.
		InternetHeaders headers = new InternetHeaders(is);
		// the server's HTTP client sends the body once it is told to continue (or after a wait)
		if ("100-continue".equalsIgnoreCase(headers.getHeader("Expect", null))) {
			s.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes("US-ASCII"));
			s.getOutputStream().flush();
		}
		Enumeration en = headers.getAllHeaders();
		// Stays 0 when no Content-Length header arrives. In that case no body is read and only the
		// rebuilt headers reach the MIME parser.
		int length = 0;
		String ctype = null;
		String msgid = null;

		while (en.hasMoreElements()) {
			Header h = (Header) en.nextElement();
			String name = h.getName();
			String value = h.getValue();
			if ("content-type".equalsIgnoreCase(name)) {
				ctype = value;
			} else if ("message-id".equalsIgnoreCase(name)) {
				msgid = value;
			} else if ("content-length".equalsIgnoreCase(name)) {
				// A non-numeric value makes parseInt throw NumberFormatException, which propagates
				// out of readSocket.
				length = Integer.parseInt(value);
			}
		}
		String str = null;
		// Rebuilds a minimal MIME header block from the kept values. A missing header appears as
		// the text null, and the body is appended straight after the blank line.
		str = "MIME-Version 1.0 \r\nContent-Type:" + ctype + "\r\n"
				+ "Message-ID:" + msgid + "\r\n\n";
		if (length > 0) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[1000];
			int toread = length;
			int nowread = 0;
			// Loops because read may return fewer bytes than asked. For example, Content-Length
			// 2500 is read as at most 1000, 1000 and 500 bytes per call. An early end of stream
			// stops the loop and leaves the body short.
			while (toread > 0) {
				nowread = is.read(buffer, 0, Math.min(buffer.length, toread));
				if (nowread < 0) {
					break;
				}
				data.write(buffer, 0, nowread);
				toread -= nowread;
			}
			// The body is decoded here as ISO-8859-1, then encoded again as ISO-8859-1 in
			// unpackMimeMessage, so every byte is kept.
			String tstr = new String(data.toByteArray(), "ISO-8859-1");
			str += tstr;
		}

		// The rebuilt text goes back to bytes in unpackMimeMessage and its SOAP part is then
		// parsed in unpackSOAPMessage.
		return unpackSOAPMessage(unpackMimeMessage(str));
	}

	/**
	 * Converts back to bytes with the same ISO-8859-1 charset readSocket used, then hands them
	 * with a tracer to the MIME reader, whose result map is read by unpackSOAPMessage.
	 */
	private static HashMap<String, Object> unpackMimeMessage(String msg)
			throws Exception {
		byte[] b = msg.getBytes("ISO-8859-1");
		BCTrace trace = TracerFactory.getTracer();
		HashMap<String, Object> result = EBXMLMimeReader.parseMIMEMessage(b,
				trace);
		return result;
	}

	/**
	 * Finds the SOAP envelope under header_container, which is either a nested map with a Content
	 * entry or the text itself, and parses it. Any parsed object that is not an EBXMLMSMessage
	 * becomes an EBXMLParseException. If the key is absent, soap stays null and getBytes throws
	 * NullPointerException.
	 */
	private static EBXMLMSMessage unpackSOAPMessage(
			HashMap<String, Object> result) throws EBXMLParseException,
			B2BException, BCSOAPException {
		String soap = null;
		Object obj = result.get("header_container");
		if (obj instanceof HashMap) {
			soap = (String) ((HashMap) result.get("header_container"))
					.get("Content");
		} else {
			soap = (String) result.get("header_container");
		}
		Object o = EBXMLSoapEnv.parseMessage(new ByteArrayInputStream(
				soap.getBytes()));
		if (o instanceof EBXMLMSMessage) {
			return ((EBXMLMSMessage) o);
		} else {
			throw new EBXMLParseException("no EBxml message found");
		}

	}

	
	 /**
	  * Loads the whole file into memory in 1000-byte chunks and returns its raw bytes; the content
	  * is not parsed here.
	  */
	 public static byte[] readXML(String filename) throws SAXException, IOException, ParserConfigurationException { 
		 File f = new File(filename); 
		 FileInputStream fis = new FileInputStream(f);
		 byte[] buffer = new byte[1000]; 
		 int len = 0; 
		 ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		 while ((len = fis.read(buffer)) != -1) { 
			 baos.write(buffer, 0, len); 
		} 
		 
		// A failure to close is printed and ignored, so the bytes already read are still returned.
		try {
			fis.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
		 
	 }

	/**
	 * Sets the text of the first element with the given tag name. With no such element, item(0) is
	 * null and setTextContent throws NullPointerException.
	 */
	public static void replaceTextContent(Document document, String tagName,
			String textContent) {
		Element elmt = (Element) document.getElementsByTagName(tagName).item(0);
		elmt.setTextContent(textContent);
	}

	/**
	 * Works like replaceTextContent but on an attribute of the element at position index in
	 * document order. The attribute must exist, because getAttributeNode returns null otherwise.
	 */
	public static void replaceAttrTextContent(Document document,
			String tagName, String attrName, String textContent, int index) {
		Element elmt = (Element) document.getElementsByTagName(tagName).item(
				index);
		elmt.getAttributeNode(attrName).setTextContent(textContent);
	}

	/**
	 * Serializes the DOM through an identity Transformer with indenting switched on and returns
	 * the XML as a string.
	 */
	public static String toStringFormat(Document document) throws Exception {
		DOMSource source = new DOMSource(document);
		StringWriter out = new StringWriter();
		StreamResult result = new StreamResult(out);
		TransformerFactory factory = TransformerFactory.newInstance();
		Transformer transformer = factory.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.transform(source, result);
		out.flush();
		return out.toString();
	}

	/**
	 * The caller owns the returned stream; encrypt drains and closes it when the stream is passed
	 * there.
	 */
	public static InputStream readFile(String path)
			throws FileNotFoundException {
		return new FileInputStream(new File(path));
	}

	/**
	 * Accepts either an InputStream, which is drained and closed, or a byte array. The
	 * encryptDocument setting, matched without case, picks S/MIME or XML encryption. Any other
	 * setting returns null, and any other obj type leaves bytes null before it is passed on.
	 */
	public static HashMap<String, Object> encrypt(Object obj, String ctype)
			throws Exception {
		BufferedReader rdr = null;
		byte[] bytes = null;
		if (obj instanceof InputStream) {
			InputStream is = (InputStream) obj;
			byte[] buffer = new byte[1000];
			int len = 0;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}

			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
			bytes = baos.toByteArray();
		} else if (obj instanceof byte[]) {
			bytes = (byte[]) obj;
		}

		HashMap<String, Object> result = null;
		String encryptType = Props.getTrans_docvalidation_encryptDocument();
		if (encryptType.equalsIgnoreCase("smime")) {
			result = encryptSMIMEObject(bytes, ctype);
		} else if (encryptType.equalsIgnoreCase("xmlencryption")) {
			result = encryptXMLObject(bytes, ctype,
					Props.getTrans_docvalidation_encryptMimeType());
		}
		if (rdr != null)
			rdr.close();

		return result;
	}

	private static HashMap<String, Object> encryptSMIMEObject(Object object,
			String ctype) throws Exception {
		// Encrypts to the first certificate in the partner list. An empty list throws
		// ArrayIndexOutOfBoundsException before the null checks are reached.
		X509Certificate cert = Props.getPartner_sslcerts().getCertificateList()[0]
				.getCertificate();
		String alg = Props.getPartner_sslalg();
		if ((cert == null) || (alg == null)) {
			throw new Exception("encrypt smime error");
		}
		return SMIMEEncryption.encrypt(object, ctype, cert, alg);
	}

	/**
	 * Unlike the S/MIME path, only a missing certificate is rejected here. The algorithm is passed
	 * through even when null, together with the configured MIME type.
	 */
	private static HashMap<String, Object> encryptXMLObject(Object object,
			String ctype, String mimeType) throws Exception {
		X509Certificate cert = Props.getPartner_sslcerts().getCertificateList()[0]
				.getCertificate();
		String alg = Props.getPartner_sslalg();
		if (cert == null) {
			throw new Exception("encrypt xml error");
		}
		return EBXMLXmlEncryption.encrypt(object, cert, ctype, alg, mimeType);
	}

	/**
	 * With no path or operation id, this produces the configured attachment part.
	 */
	public static MimeBodyPart encode(String msgStatus) throws Exception {
		return encode(null, null, msgStatus);
	}

	/**
	 * A non-blank opid with a non-null path sends the file at path as a UTF-8 text/xml payload;
	 * otherwise the configured attachment file is sent. msgStatus picks the content ID: request
	 * (any case) or receipt (exact case) selects the initiator ID, and anything else selects the
	 * responder ID, so response gives the responder ID.
	 */
	public static MimeBodyPart encode(String path, String opid, String msgStatus)
			throws Exception {
		if (StringUtils.isNotBlank(opid) && path != null) {
			String cid_p = null;
			if (msgStatus.equalsIgnoreCase("request")
					|| msgStatus.equals("receipt"))
				cid_p = Props.getInitiator_payload_cid();
			else {
				cid_p = Props.getResponder_payload_cid();
			}

			return encodePayload(path, "text/xml; charset=\"UTF-8\"", cid_p);
		}

		String cid_a = null;
		if (msgStatus.equalsIgnoreCase("request")
				|| msgStatus.equals("receipt"))
			cid_a = Props.getInitiator_att1cid();
		else {
			cid_a = Props.getResponder_att1cid();
		}

		// Path, type and disposition always come from the initiator attachment settings; only the
		// content ID follows msgStatus.
		return encodePayload(Props.getInitiator_att1path(),
				Props.getInitiator_att1ctype(), cid_a,
				Props.getInitiator_att1cdisp());
	}

	private static MimeBodyPart encodePayload(String path, String ctype,
			String cid) throws Exception {
		return encodePayload(path, ctype, cid, null);
	}

	/**
	 * When encryptDocument is none, the file stream is wrapped directly. Otherwise encrypt reads
	 * the stream fully, and the encrypted content and its content type replace the originals.
	 */
	private static MimeBodyPart encodePayload(String path, String ctype,
			String cid, String cdisp) throws Exception {
		HashMap<String, Object> dmap = null;
		InputStream obj = readFile(path);

		String encType = Props.getTrans_docvalidation_encryptDocument();
		if (encType.equalsIgnoreCase("none")) {
			return cdisp == null ? encodeBodypart(obj, ctype, cid, true)
					: encodeBodypart(obj, ctype, cid, true, cdisp);
		}

		// If encrypt returns null for an unrecognized setting, getEncrptedData throws
		// NullPointerException on the null map.
		dmap = getEncrptedData(encrypt(obj, ctype));
		Object content = dmap.get("Content");
		String type = dmap.get("Content-Type").toString();
		return cdisp == null ? encodeBodypart(content, type, cid, true)
				: encodeBodypart(content, type, cid, true, cdisp);
	}

	/**
	 * Public form that adds no Content-Disposition header.
	 */
	public static MimeBodyPart encodeBodypart(Object content, String ctype,
			String cid, boolean isAtt) throws Exception {
		return encodeBodypart(content, ctype, cid, isAtt, null);
	}

	/**
	 * A stream is wrapped in a data source, so the Content-Type header is added by hand; any other
	 * content is set together with its type. The content ID gets angle brackets, so payload-1
	 * becomes <payload-1>.
	 */
	private static MimeBodyPart encodeBodypart(Object content, String ctype,
			String cid, boolean isAtt, String cdisp) throws Exception {
		MimeBodyPart bpart = new BCMimeBodyPart();
		if (content instanceof InputStream) {
			InputStreamDataSource ds = new InputStreamDataSource(
					(InputStream) content, ctype, "MultiPartPayload");
			bpart.setDataHandler(new DataHandler(ds));
			bpart.addHeader("Content-Type", ctype);
		} else {
			bpart.setContent(content, ctype);
		}
		bpart.setContentID("<" + cid + ">");
		bpart.addHeader("Content-Transfer-Encoding",
				getContentTransferEncoding(
						Props.getTrans_docvalidation_encryptDocument(), isAtt));
		if (cdisp != null)
			bpart.addHeader("Content-Disposition", cdisp);
		return bpart;
	}

	/**
	 * Copies the encrypted content and its type under the Content and Content-Type keys that
	 * encodePayload reads. A map with neither key gives an empty map, and the Content-Type lookup
	 * in encodePayload then throws NullPointerException.
	 */
	public static HashMap<String, Object> getEncrptedData(
			HashMap<String, Object> map) {
		HashMap<String, Object> dmap = new HashMap<String, Object>();
		if ((map.containsKey("encrypt-content"))
				|| (map.containsKey("encrypt-content-type"))) {
			dmap.put("Content", map.get("encrypt-content"));
			dmap.put("Content-Type", map.get("encrypt-content-type"));
		} else if ((map.containsKey("encrypt-content"))
				|| (map.containsKey("encrypt-content-type"))) {
			dmap.put("Content", map.get("encrypt-content"));
			dmap.put("Content-Type", map.get("encrypt-content-type"));
		}

		return dmap;
	}

	/**
	 * Only an S/MIME attachment gets base64. Every other combination, including XML encryption and
	 * none, gets binary.
	 */
	private static String getContentTransferEncoding(String encryptType,
			boolean isAtt) {
		String type = null;
		if ((encryptType.equalsIgnoreCase("smime")) && (isAtt))
			type = "base64";
		else if ((encryptType.equalsIgnoreCase("xmlencryption")) && (isAtt))
			type = "binary";
		else {
			type = "binary";
		}
		return type;
	}

	/**
	 * Requests a signed acknowledgment only when nr is always, ignoring case; nr must not be null.
	 * The actor is the to-party MSH and the version is 2.0.
	 */
	public static void createAckElement(EBXMLMSMessage ebmsg, String nr) {
		AckRequested ack = new AckRequested();
		ack.setActor("urn:oasis:names:tc:ebxml-msg:actor:toPartyMSH");
		ack.setMustUnderstand(true);
		if (nr.equalsIgnoreCase("always"))
			ack.setSigned(true);
		else {
			ack.setSigned(false);
		}
		ack.setVersion("2.0");
		ebmsg.setAckRequested(ack);
	}

	/**
	 * Asks for the response on the same connection, addressed to the next SOAP actor, version 2.0.
	 */
	public static void createSyncReply(EBXMLMSMessage ebmsg) {
		SyncReply sr = new SyncReply();
		sr.setActor("http://schemas.xmlsoap.org/soap/actor/next");
		sr.setMustUnderstand(true);
		sr.setVersion("2.0");
		ebmsg.setSyncReply(sr);
	}

	/**
	 * Builds the receipt with the host as the from party and the partner as the to party, and
	 * forms each role href as service#role. The original message time comes from
	 * Props.getRecvDate. Non-repudiation entries come from the inbound signature references that
	 * have a non-empty URI. When there are none, each manifest reference id is listed instead.
	 */
	public static byte[] createReceiptMessage(String msgid, EBXMLMSMessage ibmsg)
			throws EBXMLBuildException {
		ReceiptAcknowledgment receipt = new ReceiptAcknowledgment();
		PartyInfoType partyinfo_from = new PartyInfoType();
		partyinfo_from.setType(Props.getHost_partyid_type());
		partyinfo_from.setValue(Props.getHost_partyid());
		PartyInfoType partyinfo_to = new PartyInfoType();
		partyinfo_to.setType(Props.getPartner_partyid_type());
		partyinfo_to.setValue(Props.getPartner_partyid());
		RoleType fromrole = new RoleType();
		fromrole.setName(Props.getTrans_roles_initrole());
		fromrole.setType("simple");
		fromrole.setHref(Props.getTrans_svrinfo_service() + "#"
				+ Props.getTrans_roles_initrole());
		RoleType torole = new RoleType();
		torole.setName(Props.getTrans_roles_resprole());
		torole.setType("simple");
		torole.setHref(Props.getTrans_svrinfo_service() + "#"
				+ Props.getTrans_roles_resprole());

		receipt.setFromPartyInfo(partyinfo_from);
		receipt.setFromRole(fromrole);
		receipt.setToPartyInfo(partyinfo_to);
		receipt.setToRole(torole);

		receipt.setThisMessageDateTime(EBXMLMessagesUtil
				.getCurentTime(new Date()));

		receipt.setOriginalMessageIdentifier(msgid);
		receipt.setOriginalMessageDateTime(EBXMLMessagesUtil
				.getCurentTime(Props.getRecvDate()));

		NonRepudiationInformation nonRepudiationInformation = new NonRepudiationInformation();
		List<ReferenceType> dsr = ibmsg.getDsReferences();
		List<ReferenceType> nrinfolist = null;
		if (dsr != null) {
			for (int i = 0; i < dsr.size(); ++i) {
				ReferenceType rt = dsr.get(i);
				// getURI must not return null here. A reference with an empty URI is skipped.
				if (!(rt.getURI().equals(""))) {
					if (nrinfolist == null)
						nrinfolist = new ArrayList<>();
					nrinfolist.add(rt);
				}
			}
		}

		if (nrinfolist != null) {
			List<MessagePartNRInformation> nrinfo = nonRepudiationInformation
					.getMessagePartNRInformation();
			for (int ii = 0; ii < nrinfolist.size(); ++ii) {
				ReferenceType r = nrinfolist.get(ii);
				// An entry is added only while the list length equals ii. Starting from an empty
				// list, this adds one entry per kept reference, in order.
				if (nrinfo.size() == ii) {
					MessagePartNRInformation mpnrinfo = new MessagePartNRInformation();
					mpnrinfo.setReference(r);
					nrinfo.add(mpnrinfo);
				}
			}
		} else {
			List<Reference> rflist = ibmsg.getManifest().getReference();
			for (int i = 0; i < rflist.size(); ++i) {
				MessagePartNRInformation mpartnrinfo = new MessagePartNRInformation();
				mpartnrinfo.setMessagePartIdentifier(rflist.get(i)
						.getId());
				nonRepudiationInformation.getMessagePartNRInformation().add(mpartnrinfo);
			}
		}

		receipt.setNonRepudiationInformation(nonRepudiationInformation);

		ProcessSpecificationType processSpecificationInfo = new ProcessSpecificationType();
		// The process name is the text between org: and $, and the version is the text after $.
		// For example, the service urn:org:Order$1.2 gives name Order and version 1.2. Without a
		// $, the version is empty.
		processSpecificationInfo.setName(StringUtils.substringBefore(
				StringUtils.substringAfter(
						Props.getTrans_svrinfo_service(), "org:"), "$"));
		processSpecificationInfo.setVersion(StringUtils.substringAfter(
				Props.getTrans_svrinfo_service(), "$"));
		processSpecificationInfo.setHref(Props.getTrans_svrinfo_service());
		receipt.setProcessSpecificationInfo(processSpecificationInfo);

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		EBXMLBusinessSignals signals = new EBXMLBusinessSignals();
		// The packaged receipt is written into memory and returned as bytes.
		signals.packageReceiptAcknowledgment(baos, receipt);
		return baos.toByteArray();
	}

	/**
	 * For https, builds an SSL client from the host key and a verifier over the partner
	 * certificates, then connects to the partner host and SSL port, both of which must be
	 * non-blank. For http, opens a plain socket to the partner port. Any other transport name
	 * returns null.
	 */
	public static Socket createAsyncSocket(String transportName)
			throws Exception {
		Socket socket = null;
		if (transportName.equals("https")) {
			SSLClient sSocket = SSLFactory
					.getInstance()
					.createSSLClient(
							Props.getHost_sslkey(),
							new DefaultCertificateVerifier(Props
									.getPartner_sslcerts(), null), null, null);
			if ((StringUtils.isNotBlank(Props.getPartnerhost()))
					&& (StringUtils.isNotBlank(Props.getPartner_sslport()))) {
				socket = sSocket.createSocket(Props.getPartnerhost(),
						Integer.parseInt(Props.getPartner_sslport()));
			} else {
				System.out.println("Property partner_host or partner_sslport is null");
				throw new Exception("async HTTPS connection failed");
			}
		}else if (transportName.equals("http")) {
			socket = new Socket(Props.getPartnerhost(), Integer.parseInt(Props.getPartnerport()));
		}

		return socket;
	}
}
