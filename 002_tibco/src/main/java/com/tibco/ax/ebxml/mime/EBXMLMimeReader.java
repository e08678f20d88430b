package com.tibco.ax.ebxml.mime;

import com.tibco.ax.ebxml.runtime.EBXMLInboundMsgInterface;
import com.tibco.ax.fw.ediint.util.MimeUtility;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.transport.HttpTransport;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.FileUtil;
import com.tibco.security.Identity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.ParseException;

/**
 * Reads an ebXML MIME message into a map. The SOAP part goes under "header_container", as a map
 * holding its text under "Content" and its headers; each further part goes under
 * "payload_attachment1", "payload_attachment2", ... with its bytes under "Content". The message
 * id is kept under "Message-Id".
 */
public class EBXMLMimeReader {

	public static final String HEADER_CONTAINER = "header_container";

	public static final String PAYLOAD_ATTACHMENT = "payload_attachment";

	public static final String CONTENT = "Content";

	private EBXMLMimeReader() {
	}

	/**
	 * The SOAP part (its Content-Type and Content) of a message received over HTTP: the
	 * transport's headers with the message's data, inline or in the file it refers to.
	 */
	public static HashMap<String, Object> sGetSoapPart(HttpTransport transport, MessageData md) throws Exception {
		BufferedFileInputStream fin = md.isMsgAReference() ? new BufferedFileInputStream(md.getMsgReference(), false) : null;
		try {
			return (HashMap<String, Object>) parseMIMEMessage(MimeUtility.combine(transport.getHeaders(),
					fin != null ? fin : md.getMessage()), null)
					.get(HEADER_CONTAINER);
		} finally {
			if (fin != null) {
				fin.close();
			}
		}
	}

	/**
	 * @param in the message with its MIME headers, as byte[], String or InputStream
	 */
	public static HashMap<String, Object> parseMIMEMessage(Object in, BCTrace trace) throws MessagingException,
			IOException {
		InputStream is;
		if (in instanceof byte[]) {
			is = new ByteArrayInputStream((byte[]) in);
		} else if (in instanceof String) {
			is = new ByteArrayInputStream(((String) in).getBytes("UTF-8"));
		} else if (in instanceof InputStream) {
			is = (InputStream) in;
		} else {
			throw new MessagingException("Cannot read a MIME message from " + in);
		}
		MimeMessage mm = new MimeMessage(Session.getInstance(new Properties()), is);
		HashMap<String, Object> node = new HashMap<String, Object>();
		String msgId = mm.getHeader("Message-Id", null);
		if (msgId != null) {
			node.put("Message-Id", msgId);
		}
		String ctype = mm.getContentType();
		node.put("Content-Type", ctype);

		if (ctype != null && ctype.toLowerCase().startsWith("multipart/")) {
			MimeMultipart mp = new MimeMultipart(mm.getDataHandler().getDataSource());
			// The SOAP part is the one the start parameter names, else the first one.
			int soapIndex = 0;
			String start = new ContentType(ctype).getParameter("start");
			if (start != null) {
				for (int i = 0; i < mp.getCount(); i++) {
					String[] cid = mp.getBodyPart(i).getHeader("Content-ID");
					if (cid != null && start.equals(cid[0])) {
						soapIndex = i;
					}
				}
			}
			int n = 0;
			for (int i = 0; i < mp.getCount(); i++) {
				BodyPart part = mp.getBodyPart(i);
				HashMap<String, Object> p = partHeaders(part);
				byte[] bytes = readAll(part.getInputStream());
				if (i == soapIndex) {
					p.put(CONTENT, new String(bytes, charsetOrUtf8(part.getContentType())));
					node.put(HEADER_CONTAINER, p);
				} else {
					p.put(CONTENT, bytes);
					node.put(PAYLOAD_ATTACHMENT + (++n), p);
				}
			}
		} else {
			// A SOAP message without attachments.
			HashMap<String, Object> p = new HashMap<String, Object>();
			p.put("Content-Type", ctype);
			p.put(CONTENT, new String(readAll(mm.getInputStream()), charsetOrUtf8(ctype)));
			node.put(HEADER_CONTAINER, p);
		}
		if (trace != null) {
			trace.debug("Parsed MIME message " + msgId + " of type " + ctype);
		}
		return node;
	}

	private static HashMap<String, Object> partHeaders(BodyPart part) throws MessagingException {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("Content-Type", part.getContentType());
		String[] cid = part.getHeader("Content-ID");
		if (cid != null && cid.length > 0) {
			p.put("Content-ID", cid[0]);
		}
		String[] disp = part.getHeader("Content-Disposition");
		if (disp != null && disp.length > 0) {
			p.put("Content-Disposition", disp[0]);
		}
		return p;
	}

	private static String charsetOrUtf8(String ctype) {
		String cs = getCharset(ctype);
		return cs == null ? "UTF-8" : cs;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) > 0) {
			baos.write(buf, 0, n);
		}
		return baos.toByteArray();
	}

	/**
	 * The charset parameter of a content type, or null when it has none.
	 */
	public static String getCharset(String contentType) {
		if (contentType == null) {
			return null;
		}
		try {
			return new ContentType(contentType).getParameter("charset");
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * The payload parts of a parsed message, in their order, as attachment data. With isFileRef
	 * each part is saved under basedir and referred to by its file; otherwise it is held in
	 * memory. Decryption is not done here: encrypted parts are decrypted by the caller with its
	 * identity.
	 */
	public static List<BCAttachmentData> sGetParsedAttachments(EBXMLInboundMsgInterface inboundMsg, Identity ident,
			HashMap parsedMsg, String tpName, String basedir, String docId, boolean isFileRef, BCTrace trace) {
		return sGetAttachments(parsedMsg, tpName, basedir, isFileRef, trace);
	}

	/**
	 * The attachments of a map built by parseMIMEMessage; shared with the ebMS3 reader.
	 */
	public static List<BCAttachmentData> sGetAttachments(HashMap parsedMsg, String tpName, String basedir,
			boolean isFileRef, BCTrace trace) {
		List<BCAttachmentData> list = new ArrayList<BCAttachmentData>();
		for (int i = 1; parsedMsg != null && parsedMsg.containsKey(PAYLOAD_ATTACHMENT + i); i++) {
			HashMap part = (HashMap) parsedMsg.get(PAYLOAD_ATTACHMENT + i);
			String ctype = (String) part.get("Content-Type");
			// the id without its angle brackets, as the manifest's "cid:" references name it
			String cid = (String) part.get("Content-ID");
			cid = (cid == null) ? null : cid.replaceAll("^<|>$", "");
			String name = sGetName(ctype);
			byte[] content = (byte[]) part.get(CONTENT);
			if (isFileRef) {
				File file = sSaveAttachment(content, basedir, tpName, trace);
				list.add(new BCAttachmentData(ctype, cid, name, file));
			} else {
				list.add(new BCAttachmentData(ctype, cid, name, content));
			}
		}
		return list;
	}

	private static String sGetName(String ctype) {
		if (ctype == null) {
			return null;
		}
		try {
			return new ContentType(ctype).getParameter("name");
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * Saves content (byte[] or String) to a new file under basedir/tpName/yyyyMMdd. Null when the
	 * folder cannot be made or the write fails.
	 */
	public static File sSaveAttachment(Object content, String basedir, String tpName, BCTrace trace) {
		String date = new SimpleDateFormat("yyyyMMdd").format(new Date());
		File dir = new File(basedir + File.separator + tpName + File.separator + date);
		if (!dir.isDirectory() && !dir.mkdirs()) {
			if (trace != null) {
				trace.error("Cannot create the folder " + dir);
			}
			return null;
		}
		try {
			File file = File.createTempFile("bc.ebXML.", ".dat", dir);
			FileUtil.copy2File(content, file.getAbsolutePath());
			return file;
		} catch (IOException e) {
			if (trace != null) {
				trace.error(e);
			}
			return null;
		}
	}
}
