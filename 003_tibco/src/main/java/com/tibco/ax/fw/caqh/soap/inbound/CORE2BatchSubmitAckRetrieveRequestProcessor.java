/*
 * Handles batch submission acknowledgement retrieval messages in both directions, inbound and
 * outbound. processSOAPMessage and processSOAPResponse walk the body of mSOAP and copy each field
 * into requestObject. createResponse and createOBRequest read the fields from the message
 * context's CAQH map instead. They hash the supplied content with SHA-1, build a SOAP 1.2 body
 * with Axiom and serialize it into a buffered stream, and they also set the business message's
 * content type. createSOAPRequest builds the outbound header first and then passes it to
 * createOBRequest, so header and body share one envelope.
 */
package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.inbound.impl.IBCAQHSOAPHandler;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.turbine.util.StringUtils;

public class CORE2BatchSubmitAckRetrieveRequestProcessor extends
		CORE2AbstractSOAPProcessor {

	/**
	 * Use this constructor before calling processSOAPMessage, processSOAPResponse or
	 * getSOAPMessage, because those methods read mSOAP.
	 */
	public CORE2BatchSubmitAckRetrieveRequestProcessor(MessageContext mctx,
			SOAPMessage soap) {
		mMessageContext = mctx;
		mSOAP = soap;
	}

	/**
	 * mSOAP is not assigned here, so this form fits the builders, which read only the message
	 * context.
	 */
	public CORE2BatchSubmitAckRetrieveRequestProcessor(MessageContext mctx) {
		mMessageContext = mctx;
	}

	@Override
	public void processSOAPMessage() throws Exception {
		// Walks two levels: each element child of the body, and then that element's own element
		// children. Text and other non-element nodes are skipped at both levels.
		Iterator bodyIter = mSOAP.getSOAPBody().getChildElements();
		while (bodyIter.hasNext()) {
			Object bodyNode = bodyIter.next();
			if (!(bodyNode instanceof SOAPElement)) continue;
			SOAPElement CORE2Elem = (SOAPElement) bodyNode;
			Iterator core2Iter = CORE2Elem.getChildElements();
			while (core2Iter.hasNext()) {
				Object childNode = core2Iter.next();
				if (!(childNode instanceof SOAPElement)) continue;
				SOAPElement el = (SOAPElement) childNode;
				// Each known field is stored with surrounding whitespace trimmed. If an element
				// repeats, the later value overwrites the earlier one.
				if (el.getLocalName().equals("PayloadType")) {
					requestObject.setPayloadType(el.getTextContent().trim());
				} else if (el.getLocalName().equals("ProcessingMode")) {
					requestObject
							.setProcessingMode(el.getTextContent().trim());
				} else if (el.getLocalName().equals("PayloadID")) {
					requestObject.setPayloadID(el.getTextContent().trim());
				} else if (el.getLocalName().equals("PayloadLength")) {
					// Trimming lets " 1024 " parse as 1024. Empty or non-numeric text throws
					// NumberFormatException, which ends parsing.
					Long l = Long.valueOf(el.getTextContent().trim());
					requestObject.setPayloadLength(l);
				} else if (el.getLocalName().equals("TimeStamp")) {
					requestObject.setTimeStamp(el.getTextContent().trim());
				} else if (el.getLocalName().equals("SenderID")) {
					requestObject.setSenderID(el.getTextContent().trim());
				} else if (el.getLocalName().equals("ReceiverID")) {
					requestObject.setReceiverID(el.getTextContent().trim());
				} else if (el.getLocalName().equals("CORERuleVersion")) {
					requestObject
							.setCORERuleVersion(el.getTextContent().trim());
				} else if (el.getLocalName().equals("CheckSum")) {
					requestObject.setCheckSum(el.getTextContent().trim());
				} else if (el.getLocalName().equals("Payload")) {
					// the payload element is accepted but not read here
				} else {
					// An unrecognised element stores its own local name as the error code and sets
					// the error flag, and parsing then continues. If several unknown elements
					// appear, the last one's name is what remains.
					requestObject.setErrorCode(el.getLocalName());
					requestObject.isError(true);
				}
			}
		}

		bodyIter = mSOAP.getSOAPBody().getChildElements();
		while (bodyIter.hasNext()) {
			bodyIter.next();
		}
	}

	
	@Override
	public BufferedFileInputStream createResponse(Object content) throws Exception {
		// Uses the SOAP 1.2 envelope namespace, which matches setSOAP11(false) further down.
		OMNamespace ns = soapfac.createOMNamespace( "http://www.w3.org/2003/05/soap-envelope",
				"soapenv");
		org.apache.axiom.soap.SOAPMessage msg = soapfac.createSOAPMessage();
		SOAPEnvelope env = soapfac.createSOAPEnvelope(ns);
		SOAPBody body = soapfac.createSOAPBody(env);
		// Every field element built below is appended under this one response wrapper.
		OMElement bodyElem = soapfac.createOMElement(COREEnvelopeBatchSubmissionAckRetrievalRequestResponse_QNAME);
		body.addChild(bodyElem);
		msg.setSOAPEnvelope(env);

		Map<String,String>  caqhMap = mMessageContext.getCaqhMap();
		String payloadType = caqhMap.get("PayloadType");
		String payloadID = caqhMap.get("PayloadID");
		String payloadLength = caqhMap.get("PayloadLength");
		// len stays -1 when PayloadLength is missing or empty. It is used only to tell
		// getNextActionType whether a payload exists (len > 0): "512" gives true, while "0" or a
		// missing value gives false.
		long len = -1;
		if (payloadLength != null && !StringUtils.isEmpty(payloadLength)){
			// A non-numeric length throws NumberFormatException here, before any output is built.
			Long l = Long.valueOf(payloadLength);
			len = l;
		}
		String processMode = caqhMap.get("ProcessingMode");
		String timeStamp = caqhMap.get("TimeStamp");
		String senderID = caqhMap.get("SenderID");
		String receiverID = caqhMap.get("ReceiverID");
		String coreRuleVersion = caqhMap.get("CORERuleVersion");
		String errorCode = caqhMap.get("ErrorCode");
		// A missing or empty error code is reported as "Success".
		if (StringUtils.isEmpty(errorCode)){
			errorCode="Success";
		}
		String errorMsg = caqhMap.get("ErrorMessage");
		
		// PayloadType must be present in the map, because a null value makes equals throw
		// NullPointerException. An envelope-error payload type skips the next-action lookup and is
		// echoed back unchanged.
		boolean error = payloadType.equals("CoreEnvelopeError");
		// The children get the wrapper's namespace URI and prefix, so the whole body shares one
		// namespace.
		OMNamespace batch = soapfac.createOMNamespace( 
				COREEnvelopeBatchSubmissionAckRetrievalRequestResponse_QNAME.getNamespaceURI(),
				COREEnvelopeBatchSubmissionAckRetrievalRequestResponse_QNAME.getPrefix());

		String protocol = mMessageContext.getProtocolName();
		// The runtime extension is looked up by protocol name and is consulted only in the
		// non-error branch.
		RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);

		String[] payloadTypes = null;
		if (!error) {
			// Asks for the "NEXT" action for this mode and payload type. If at least one type
			// comes back, the first one replaces the payload type in the response. An empty array
			// leaves the type as it was.
			payloadTypes = ext.getNextActionType(processMode, payloadType, mMessageContext, "NEXT", 
					(len > 0), TracerFactory.getTracer() );
			if(payloadTypes.length >= 1) {
				payloadType = payloadTypes[0];
			}
		}
		
		String checkSum =null;
		DataHandler dh = null;
		// Each content branch below feeds its bytes to this digest and also keeps them for a
		// DataHandler.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		if (content instanceof String) {
			
			String out = (String)content;		
			// The text is encoded as UTF-8 before hashing, so the digest covers exactly the bytes
			// handed to the data source.
			byte[] b = out.getBytes("UTF-8");
			md.update(b);
			 dh = new DataHandler(
					new javax.mail.util.ByteArrayDataSource(b, "image/jpeg"));
			byte[] digest = md.digest();
			
			StringBuffer sb = new StringBuffer();
			// Each byte widens to a sign-extended int, so & 0xFF brings it back to 0..255. A byte
			// of -1 therefore prints "FF", not "FFFFFFFF", and %02X pads 10 to "0A". SHA-1's 20
			// bytes give 40 hex characters.
			for(int val: digest){
				sb.append(String.format("%02X", val & 0xFF));
			}
			checkSum= sb.toString();
		}else if (content instanceof File) {
			// The file is read in chunks of up to 4096 bytes, each hashed and copied in the same
			// pass, so it is read only once.
			File f = (File) content;
			FileInputStream fis = null;
			try {
				int r = -1;
				byte[] b = new byte[4096];
				
				BufferedFileOutputStream bos = new BufferedFileOutputStream();
				fis = new FileInputStream(f);
				while ((r = fis.read(b)) != -1) {
					md.update(b, 0, r);
					bos.write(b, 0, r);
				}
				// Closed here on success. The finally block also closes the file if a read throws.
				fis.close();
				dh = new DataHandler(new BufferedFileInputStream(
						bos), "image/jpeg");
			} catch (FileNotFoundException fne) {
				throw fne;
			} catch (IOException ie) {
				throw ie;
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
			byte[] digest = md.digest();
			
			StringBuffer sb = new StringBuffer();
			for(int val: digest){
				sb.append(String.format("%02X", val & 0xFF));
			}
			checkSum= sb.toString();
		} else if (content instanceof InputStream) {
			int r = -1;
			byte[] ch = new byte[4096];
			// The caller's stream is read to its end but is not closed here.
			InputStream is = (InputStream) content;
			
			BufferedFileOutputStream bos = new BufferedFileOutputStream();
			 
			try {
				while ((r = is.read(ch)) != -1) {
					md.update(ch, 0, r);
					bos.write(ch, 0, r);
				}
				dh = new DataHandler(new BufferedFileInputStream(
						bos), "image/jpeg");
			}catch (IOException ie) {throw ie;}
			byte[] digest = md.digest();
			
			StringBuffer sb = new StringBuffer();
			for(int val: digest){
				sb.append(String.format("%02X", val & 0xFF));
			}
			checkSum= sb.toString();
		}else if (content instanceof byte[]) {
			// A byte array is hashed whole in one update.
			md.update((byte[])content);
			 dh = new DataHandler(
					new javax.mail.util.ByteArrayDataSource((byte[])content, "image/jpeg"));
			byte[] digest = md.digest();
			
			StringBuffer sb = new StringBuffer();
			for(int val: digest){
				sb.append(String.format("%02X", val & 0xFF));
			}
			checkSum= sb.toString();
		
		}else if (content instanceof IBCAQHSOAPHandler.ChecksumStream){
			int r = -1;
			byte[] ch = new byte[4096];
			// This stream already carries a checksum, so its stream is wrapped without being read
			// and the digest is not used.
			IBCAQHSOAPHandler.ChecksumStream is = (IBCAQHSOAPHandler.ChecksumStream) content;
			dh = new DataHandler(is.getStream(), "image/jpeg");
			checkSum= is.getCheckSum();
		}
		
		
		// Elements are appended in the order they appear in the serialized body, from PayloadType
		// through ErrorMessage.
		OMElement child = soapfac.createOMElement("PayloadType", batch, body);
		child.setText(payloadType);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("ProcessingMode", batch, body);
		child.setText(processMode);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("PayloadID", batch, body);
		child.setText(payloadID);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("PayloadLength", batch, body);
		// The raw map string is written here, not the parsed len.
		child.setText(payloadLength);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("TimeStamp", batch, body);
		child.setText(timeStamp);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("SenderID", batch, body);
		child.setText(senderID);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("ReceiverID", batch, body);
		child.setText(receiverID);
		bodyElem.addChild(child);
		
		child = soapfac.createOMElement("CORERuleVersion", batch, body);
		child.setText(coreRuleVersion);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("ErrorCode", batch, body);
		child.setText(errorCode);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("ErrorMessage", batch, body);
		child.setText(errorMsg);
		bodyElem.addChild(child);

		// With optimize on and SwA off, Axiom produces MTOM output. getContentTypeForMTOM then
		// builds a multipart/related type with application/soap+xml as the root part's type.
		OMOutputFormat oof = new OMOutputFormat();
		
		oof.setDoOptimize(true);
		oof.setDoingSWA(false);
		String action = "BatchSubmitAckRetrievalTransaction";
		String cType = "application/soap+xml";
		oof.setContentType(cType);
		oof.setSOAP11(false);
		cType = oof
				.getContentTypeForMTOM("application/soap+xml");
		BufferedFileOutputStream bfos = new BufferedFileOutputStream();
		// serializeAndConsume consumes the object tree, so this envelope cannot be serialized a
		// second time.
		env.serializeAndConsume(bfos, oof);

		// The same OMOutputFormat supplies both the header value and the serialized MIME
		// boundaries, so the two agree. The action parameter is appended after the MTOM type.
		mMessageContext.getBusinessMsg().getMessage()
				.setContentType(cType + "; action=\"" + action + "\"");
		// The returned stream reads back the bytes written to bfos.
		BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
		return bfis;
	}

	@Override
	public SOAPMessage getSOAPMessage() {
		return mSOAP;
	}

	@Override
	public ICAQHSOAPRequestObject getRequestObject() {
		return requestObject;
	}

	/**
	 * Adds a request body to the envelope that createOBSOAPHeader has already built. It writes
	 * seven header fields and leaves out PayloadLength, ErrorCode and ErrorMessage.
	 */
	@Override
	protected BufferedFileInputStream createOBRequest(
			org.apache.axiom.soap.SOAPMessage msg, Object content) throws Exception {
		SOAPEnvelope env = msg.getSOAPEnvelope();
		SOAPBody body = soapfac.createSOAPBody(env);
		OMElement bodyElem = soapfac.createOMElement(COREEnvelopeBatchSubmissionAckRetrievalRequest_QNAME);
		body.addChild(bodyElem);

		Map<String,String>  caqhMap = mMessageContext.getCaqhMap();
		String payloadType = caqhMap.get("PayloadType");
		String payloadID = caqhMap.get("PayloadID");
		String payloadLen = caqhMap.get("PayloadLength");
		String processMode = caqhMap.get("ProcessingMode");
		String timeStamp = caqhMap.get("TimeStamp");
		String senderID = caqhMap.get("SenderID");
		String receiverID = caqhMap.get("ReceiverID");
		String coreRuleVersion = caqhMap.get("CORERuleVersion");
		String checkSum =null;
		
		// The children take the request wrapper's namespace URI and prefix.
		OMNamespace batch = soapfac.createOMNamespace(
				COREEnvelopeBatchSubmissionAckRetrievalRequest_QNAME.getNamespaceURI(),  
				COREEnvelopeBatchSubmissionAckRetrievalRequest_QNAME.getPrefix());

		DataHandler dh = null;
		// Content that matches none of the four branches, including null, leaves the digest fed
		// with zero bytes.
		MessageDigest md = MessageDigest.getInstance("SHA1");
		if (content instanceof String) {
			
			String out = (String)content;		
			byte[] b = out.getBytes("UTF-8");
			md.update(b);
			 dh = new DataHandler(
					new javax.mail.util.ByteArrayDataSource(b, "image/jpeg"));
		} else if (content instanceof File) {
				File f = (File) content;
				FileInputStream fis = null;
				try {
					int r = -1;
					byte[] b = new byte[4096];
					
					BufferedFileOutputStream bos = new BufferedFileOutputStream();
					fis = new FileInputStream(f);
					while ((r = fis.read(b)) != -1) {
						md.update(b, 0, r);
						bos.write(b, 0, r);
					}
					fis.close();
					dh = new DataHandler(new BufferedFileInputStream(
							bos), "image/jpeg");
				} catch (FileNotFoundException fne) {
					throw fne;
				} catch (IOException ie) {
					throw ie;
				} finally {
					if (fis != null) {
						fis.close();
					}
				}
				
		} else if (content instanceof InputStream) {
				int r = -1;
				byte[] ch = new byte[4096];
				InputStream is = (InputStream) content;
				
				BufferedFileOutputStream bos = new BufferedFileOutputStream();
				 
				try {
					while ((r = is.read(ch)) != -1) {
						md.update(ch, 0, r);
						bos.write(ch, 0, r);
					}
					dh = new DataHandler(new BufferedFileInputStream(
							bos), "image/jpeg");
				}catch (IOException ie) {throw ie;}
		}else if (content instanceof byte[]) {
			md.update((byte[])content);
			 dh = new DataHandler(
					new javax.mail.util.ByteArrayDataSource((byte[])content, "image/jpeg"));
		
		}
		// Unlike createResponse, the digest is finished once here, after whichever branch ran.
		byte[] digest = md.digest();
		
		StringBuffer sb = new StringBuffer();
		for(int val: digest){
			sb.append(String.format("%02X", val & 0xFF));
		}
		checkSum= sb.toString();
		OMElement child = soapfac.createOMElement("PayloadType", batch, body);
		child.setText(payloadType);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("ProcessingMode", batch, body);
		child.setText(processMode);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("PayloadID", batch, body);
		child.setText(payloadID);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("TimeStamp", batch, body);
		child.setText(timeStamp);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("SenderID", batch, body);
		child.setText(senderID);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("ReceiverID", batch, body);
		child.setText(receiverID);
		bodyElem.addChild(child);

		child = soapfac.createOMElement("CORERuleVersion", batch, body);
		child.setText(coreRuleVersion);
		bodyElem.addChild(child);

		OMOutputFormat oof = new OMOutputFormat();
	
		oof.setDoOptimize(true);
		oof.setDoingSWA(false);
		String action = "BatchSubmitAckRetrievalTransaction";
		// This initial type is replaced by the MTOM content type computed two lines below.
		String cType = "multipart/related";
		oof.setContentType(cType);
		oof.setSOAP11(false);
		cType = oof
				.getContentTypeForMTOM("application/soap+xml");
		BufferedFileOutputStream bfos = new BufferedFileOutputStream();
		env.serializeAndConsume(bfos, oof);

		mMessageContext.getBusinessMsg().getMessage()
				.setContentType(cType + "; action=\"" + action + "\"");
		BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
		return bfis;
		
	}

	@Override
	public BufferedFileInputStream createSOAPRequest(Object content) throws Exception {
		
		// The header has to exist first, because createOBRequest takes its envelope from this
		// message.
		org.apache.axiom.soap.SOAPMessage soapmsg = createOBSOAPHeader(mMessageContext);
		return createOBRequest(soapmsg,content);
	}
		
	

	@Override
	public void processSOAPResponse() throws Exception{
		// Same two-level walk as processSOAPMessage. The difference is that ErrorCode and
		// ErrorMessage are accepted here and their text is stored.
		Iterator bodyIter = mSOAP.getSOAPBody().getChildElements();
		while (bodyIter.hasNext()) {
			Object bodyNode = bodyIter.next();
			if (!(bodyNode instanceof SOAPElement)) continue;
			SOAPElement CORE2Elem = (SOAPElement) bodyNode;
			Iterator core2Iter = CORE2Elem.getChildElements();
			while (core2Iter.hasNext()) {
				Object childNode = core2Iter.next();
				if (!(childNode instanceof SOAPElement)) continue;
				SOAPElement el = (SOAPElement) childNode;
				 if (el.getLocalName().equals("PayloadType")) {
					requestObject.setPayloadType(el.getTextContent().trim());
				} else if (el.getLocalName().equals("ProcessingMode")) {
					requestObject
							.setProcessingMode(el.getTextContent().trim());
				} else if (el.getLocalName().equals("PayloadID")) {
					requestObject.setPayloadID(el.getTextContent().trim());
				} else if (el.getLocalName().equals("PayloadLength")) {
					Long l = Long.valueOf(el.getTextContent().trim());
					requestObject.setPayloadLength(l);
				} else if (el.getLocalName().equals("TimeStamp")) {
					requestObject.setTimeStamp(el.getTextContent().trim());
				} else if (el.getLocalName().equals("SenderID")) {
					requestObject.setSenderID(el.getTextContent().trim());
				} else if (el.getLocalName().equals("ReceiverID")) {
					requestObject.setReceiverID(el.getTextContent().trim());
				} else if (el.getLocalName().equals("CORERuleVersion")) {
					requestObject
							.setCORERuleVersion(el.getTextContent().trim());
				} else if (el.getLocalName().equals("CheckSum")) {
					requestObject.setCheckSum(el.getTextContent().trim());
				}else if (el.getLocalName().equals("Payload")) {
					// the payload element is accepted but not read here
				}else if (el.getLocalName().equals("ErrorCode")){
					// A later unrecognised element still overwrites this code with its own name
					// and sets the error flag.
					requestObject.setErrorCode(el.getTextContent().trim());
				}else if (el.getLocalName().equals("ErrorMessage")){
					requestObject.setErrorMessage(el.getTextContent().trim());
				}else {
					requestObject.setErrorCode(el.getLocalName());
					requestObject.isError(true);
				}
			}
			}
		// All attachments are concatenated in iteration order into one buffer. For example, parts
		// of 100 and 50 bytes give 150 bytes of content.
		Iterator attiter = mSOAP.getAttachments();
		try{
			
			BufferedFileOutputStream bfos = new BufferedFileOutputStream();
			while (attiter.hasNext()){
				AttachmentPart part = (AttachmentPart)attiter.next();
				// getRawContent gives the undecoded bytes. Each part's stream is closed after it
				// has been copied.
				InputStream is = part.getRawContent();
				int r = -1;
				byte[] by = new byte[4096];
				while ( (r = is.read(by)) != -1)
					bfos.write(by, 0, r);
				is.close();
			}
			
			// The content is set only after every attachment has been copied. A failure partway
			// reaches the caller.
			requestObject.setContent(new BufferedFileInputStream(bfos));
		}catch (Exception e){throw e;}
	}	
	

}
