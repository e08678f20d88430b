package com.tibco.ax.ebms3.mime;

import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
import com.tibco.ax.ebxml.mime.EBXMLMimeReader;
import com.tibco.ax.fw.util.BCAttachmentData;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.security.Identity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Reads an ebMS3 MIME message. The parts are read as for ebXML 2.0 (see EBXMLMimeReader); the
 * result holds that map under "node" and the content type of the SOAP part, which tells SOAP 1.1
 * from SOAP 1.2, under "SOAP-Content-Type".
 */
public class EBMS3MimeReader {

	private EBMS3MimeReader() {
	}

	public static HashMap<String, Object> parseMIMEMessage(Object in, BCTrace trace) throws MessagingException,
			IOException {
		HashMap<String, Object> node = EBXMLMimeReader.parseMIMEMessage(in, trace);
		HashMap<String, Object> ret = new HashMap<String, Object>();
		ret.put("node", node);
		HashMap soapPart = (HashMap) node.get(EBXMLMimeReader.HEADER_CONTAINER);
		ret.put("SOAP-Content-Type", soapPart == null ? null : soapPart.get("Content-Type"));
		return ret;
	}

	public static String getCharset(String contentType) {
		return EBXMLMimeReader.getCharset(contentType);
	}

	/**
	 * The payload parts of the "node" map, as attachment data; see EBXMLMimeReader.
	 */
	public static List<BCAttachmentData> sGetParsedAttachments(EBMS3InboundMsgInterface inboundMsg, Identity ident,
			HashMap parsedMsg, String tpName, String basedir, String docId, boolean isFileRef, BCTrace trace) {
		return EBXMLMimeReader.sGetAttachments(parsedMsg, tpName, basedir, isFileRef, trace);
	}

	public static File sSaveAttachment(String content, String basedir, String tpName, BCTrace trace) {
		return EBXMLMimeReader.sSaveAttachment(content, basedir, tpName, trace);
	}

	public static File sSaveAttachment(byte[] content, String basedir, String tpName, BCTrace trace) {
		return EBXMLMimeReader.sSaveAttachment(content, basedir, tpName, trace);
	}
}
