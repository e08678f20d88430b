/*
 * Reads and builds CORE2 batch-results-retrieval SOAP exchanges in both directions. Incoming
 * requests and responses are read from a SAAJ SOAPMessage (mSOAP) into the inherited
 * requestObject. Outgoing requests and responses are built with Axiom from the string values in
 * the MessageContext's CAQH map. Builders serialize the envelope as SOAP 1.2 MTOM into a
 * BufferedFileOutputStream, return it wrapped as a BufferedFileInputStream, and set the business
 * message's content type with an action parameter to match. createResponse also hashes the payload
 * content with SHA-1 for the CheckSum and attaches the payload as an optimized binary node.
 * createSOAPRequest first obtains a header message from createOBSOAPHeader and then hands it to
 * createOBRequest.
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
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPMessage;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMText;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.turbine.util.StringUtils;

/**
 * class CORE2BatchResultsRetrieveRequestProcessor processes CORE2 batch results retrieval messages transferred over CAQH SOAP
 *
 */
 @SuppressWarnings("unchecked")
public class CORE2BatchResultsRetrieveRequestProcessor  extends CORE2AbstractSOAPProcessor {

	/**CORE2BatchResultsRetrieveRequestProcessor constructor.
	 *
	 */
	public CORE2BatchResultsRetrieveRequestProcessor(MessageContext context, SOAPMessage msg) {
		// The SOAP message is kept because processSOAPMessage, processSOAPResponse and
		// getSOAPMessage all read mSOAP.
		mMessageContext = context;
		mSOAP = msg;
	}

	/**CORE2BatchResultsRetrieveRequestProcessor constructor.
	 *
	 */
	public CORE2BatchResultsRetrieveRequestProcessor(MessageContext context) {
		// This constructor does not assign mSOAP, while the two parse methods dereference it, so
		// it fits the builder methods, which read only the message context.
		mMessageContext = context;
	}

	/**
	 * Processes SOAP message and fills the request object from the
	 * CORE2 body elements.
	 * @throws Exception if conversion fails
	 */
	@Override
	public void processSOAPMessage() throws Exception {
		// The walk goes two levels deep: each element directly under the body, then that element's
		// child elements. Non-element nodes such as whitespace text are skipped, and children are
		// matched by local name only, so their namespace is never checked.
		Iterator bodyIter= mSOAP.getSOAPBody().getChildElements();
		while (bodyIter.hasNext()) {
			Object bodyNode = bodyIter.next();
			if (!(bodyNode instanceof SOAPElement)) continue;
			SOAPElement	CORE2Elem = (SOAPElement)bodyNode;

			Iterator core2Iter = CORE2Elem.getChildElements();
			while (core2Iter.hasNext()) {
			    Object childNode = core2Iter.next();
			    if (!(childNode instanceof SOAPElement)) continue;
			    SOAPElement el = (SOAPElement)childNode;

			    if (el.getLocalName().equals("PayloadType")) {
	            	// Text is trimmed before it is stored. If a field occurs twice, the later
	            	// occurrence overwrites the earlier one because the setter runs for each
	            	// match.
	            	requestObject.setPayloadType(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("ProcessingMode")) {
	            	requestObject.setProcessingMode(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("PayloadID")) {
	            	requestObject.setPayloadID(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("PayloadLength")) {
			    	// If the text is not a valid long, for example "12a", the length stays 0. The
			    	// error code becomes the element name "PayloadLength" and the error flag is
			    	// raised, but parsing continues with the remaining children.
			    	Long l = 0L;
			    	try{
			    		l = Long.valueOf(el.getTextContent().trim()).longValue();
			    	}catch(java.lang.NumberFormatException nfe) {
			    		requestObject.setErrorCode(el.getLocalName());
			            requestObject.isError(true);
			    	}
	            	requestObject.setPayloadLength(l);
			    }else if (el.getLocalName().equals("TimeStamp")) {
	            	requestObject.setTimeStamp(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("SenderID")) {
	            	requestObject.setSenderID(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("ReceiverID")) {
	            	requestObject.setReceiverID(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("CORERuleVersion")) {
	            	requestObject.setCORERuleVersion(el.getTextContent().trim());
	            }else if (el.getLocalName().equals("CheckSum")) {
	            	requestObject.setCheckSum(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("Payload")) {
			    	// skip payload
			    }else{
			    	// unknown element is reported as an error
			    	requestObject.setErrorCode(el.getLocalName());
	                // The error code records the unexpected element's local name. If several
	                // unknown elements appear, the last one wins.
	                requestObject.isError(true);
			    }
			}
		}

		bodyIter= mSOAP.getSOAPBody().getChildElements();
		while (bodyIter.hasNext()) {
			bodyIter.next();
		}

	}

	@Override
	public BufferedFileInputStream createResponse(Object content) throws Exception {


		// use elements from MessageContext
		OMNamespace ns = soapfac.createOMNamespace("http://www.w3.org/2003/05/soap-envelope", "soapenv");
		// The envelope uses the SOAP 1.2 envelope namespace, which matches setSOAP11(false) and
		// the application/soap+xml type set further down.
		org.apache.axiom.soap.SOAPMessage msg = soapfac.createSOAPMessage();
		SOAPEnvelope env = soapfac.createSOAPEnvelope(ns);
		SOAPBody body = soapfac.createSOAPBody(env);

		OMElement bodyElem = soapfac.createOMElement(COREEnvelopeBatchResultsRetrievalRequestResponse_QNAME);
		body.addChild(bodyElem);
		msg.setSOAPEnvelope(env);

		// Every response field comes from the CAQH map, not from requestObject, so the map must
		// already hold the values to echo back.
		Map<String, String> caqhMap = mMessageContext.getCaqhMap();
		String payloadType = caqhMap.get("PayloadType");
		String payloadID = caqhMap.get("PayloadID");

		String payloadLength = caqhMap.get("PayloadLength");
		long len = 0;
		// A missing or empty length leaves len at 0, which later suppresses the payload. A
		// non-numeric value makes Long.valueOf throw NumberFormatException, and that exception
		// escapes this method.
		if( payloadLength != null && ! StringUtils.isEmpty(payloadLength)  ) {
			Long l = Long.valueOf(payloadLength);
			len = l.longValue();
		}
		String processMode = caqhMap.get("ProcessingMode");
		String timeStamp = caqhMap.get("TimeStamp");
		String senderID = caqhMap.get("SenderID");
		String receiverID = caqhMap.get("ReceiverID");
		String coreRuleVersion = caqhMap.get("CORERuleVersion");
		String errorCode = caqhMap.get("ErrorCode");
		if( StringUtils.isEmpty(errorCode) ) {
			// An absent or empty ErrorCode is reported as "Success".
			errorCode = "Success";
		}
		String errorMsg = caqhMap.get("ErrorMessage");



		String protocol = mMessageContext.getProtocolName();
		RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);
		boolean error = false;
		// payloadType must be present in the map, or equals throws. A CoreEnvelopeError type skips
		// the action lookup and, later, the CheckSum and Payload elements.
		if( payloadType.equals("CoreEnvelopeError") ) {
			error = true;
		} else {
			// look up what ACTION to take
			String[] payloadTypes = ext.getNextActionType(processMode, payloadType, mMessageContext, "NEXT", len > 0, TracerFactory.getTracer());
			if( payloadTypes.length >= 1 ) {
				payloadType = payloadTypes[0];
			}
		}

		OMNamespace batch = soapfac.createOMNamespace(
			COREEnvelopeBatchResultsRetrievalRequestResponse_QNAME.getNamespaceURI(),
			COREEnvelopeBatchResultsRetrievalRequestResponse_QNAME.getPrefix());

		OMElement child;

		String checkSum = null;
		DataHandler dh = null;

        // Each content branch below fills dh, the attachment source, and checkSum, the uppercase
        // hex SHA-1 of the payload bytes.
        MessageDigest md = MessageDigest.getInstance("SHA1");

        // A String is encoded as UTF-8 and hashed. The 20-byte digest becomes 40 hex characters,
        // two per byte; for example, byte 0x0A appends "0A" and byte -1 appends "FF" because of
        // the & 0xff mask.
        if( content instanceof String ) {
        	String out = (String)content;
    	    byte[] b = out.getBytes("UTF-8");

    	    md.update(b);

            dh  = new DataHandler(new ByteArrayDataSource(b,"image/jpeg"));

            byte[] digest = md.digest();
    	    StringBuffer sb = new StringBuffer();
    	    for (byte val : digest) {
    	      sb.append(String.format("%02X", val & 0xff));
    	    }
    	    checkSum = sb.toString();

        } else if( content instanceof java.io.File ) {
        	int r = -1;
    		byte[] b = new byte[1024*4];

    		FileInputStream fis = null;
			BufferedFileOutputStream bos;
			bos = new BufferedFileOutputStream();
			try {
				fis = new FileInputStream((File)content);
				while ((r = fis.read(b)) != -1) {
					   md.update(b,0, r);
					   bos.write(b, 0, r);
				}
				fis.close();
				dh = new DataHandler(new BufferedFileInputStream(bos),"image/jpeg");

			} catch (FileNotFoundException e) {throw e;} catch (IOException e) {throw e;} finally {
				if (fis != null) {
					fis.close();
				}
			}

			byte[] digest = md.digest();
    	    StringBuffer sb = new StringBuffer();
    	    for (byte val : digest) {
    	      sb.append(String.format("%02X", val & 0xff));
    	    }
    	    checkSum = sb.toString();

        } else if( content instanceof java.io.InputStream ) {

        	int r = -1;
    		byte[] ch = new byte[1024*4];
    		InputStream fis = (InputStream)content;

    		BufferedFileOutputStream bos;
			bos = new BufferedFileOutputStream();
			try {
				while ((r = fis.read(ch)) != -1) {
					   md.update(ch,0, r);
					   bos.write(ch, 0, r);
				}
				dh = new DataHandler(new BufferedFileInputStream(bos),"image/jpeg");
			} catch (IOException e) {throw e;}

			byte[] digest = md.digest();
    	    StringBuffer sb = new StringBuffer();
    	    for (byte val : digest) {
    	      sb.append(String.format("%02X", val & 0xff));
    	    }
    	    checkSum = sb.toString();

    	} else if( content instanceof byte[]  ) {

            md.update((byte[])content);

    		dh  = new DataHandler(new ByteArrayDataSource((byte[])content,"image/jpeg"));

    		byte[] digest = md.digest();
    	    StringBuffer sb = new StringBuffer();
    	    for (byte val : digest) {
    	      sb.append(String.format("%02X", val & 0xff));
    	    }
    	    checkSum = sb.toString();

    	} else if( content instanceof IBCAQHSOAPHandler.ChecksumStream ) {

        	int r = -1;
    		byte[] ch = new byte[1024*4];
    		IBCAQHSOAPHandler.ChecksumStream is = (IBCAQHSOAPHandler.ChecksumStream)content;

    		dh = new DataHandler(is.getStream(),"image/jpeg");
    		checkSum = is.getCheckSum();
    	}

		// PayloadType
		child = soapfac.createOMElement("PayloadType", batch, body);
		// Elements are appended in this order: PayloadType through CORERuleVersion, then CheckSum
		// and Payload unless error is set, then ErrorCode and ErrorMessage.
		child.setText(payloadType);
		bodyElem.addChild(child);

		// ProcessingMode
		child = soapfac.createOMElement("ProcessingMode", batch, body);
		child.setText(processMode);
		bodyElem.addChild(child);

		// PayloadID
		child = soapfac.createOMElement("PayloadID", batch, body);
		child.setText(payloadID);
		bodyElem.addChild(child);

		// PayloadLength
		child = soapfac.createOMElement("PayloadLength", batch, body);
		// PayloadLength is echoed as the original map string, not as the parsed len.
		child.setText(payloadLength);
		bodyElem.addChild(child);

		// TimeStamp
		child = soapfac.createOMElement("TimeStamp", batch, body);
		child.setText(timeStamp);
		bodyElem.addChild(child);

		// SenderID
		child = soapfac.createOMElement("SenderID", batch, body);
		child.setText(senderID);
		bodyElem.addChild(child);

		// ReceiverID
		child = soapfac.createOMElement("ReceiverID", batch, body);
		child.setText(receiverID);
		bodyElem.addChild(child);

		// CORERuleVersion
		child = soapfac.createOMElement("CORERuleVersion", batch, body);
		child.setText(coreRuleVersion);
		bodyElem.addChild(child);

		// The payload decision rests on the length declared in the map, not on the real size of
		// content. With len > 0, CheckSum carries the hash and Payload holds the binary node. With
		// len 0, both elements are still emitted but left empty.
		if( ! error ) {
			// Payload
			if( len > 0 ) {
				child = soapfac.createOMElement("CheckSum", batch, body);
				child.setText(checkSum);
				bodyElem.addChild(child);

				// The node is created as optimizable and then marked optimized. With doOptimize on
				// the output format, the bytes travel as an MTOM attachment instead of inline
				// base64.
				OMText binaryNode = soapfac.createOMText(dh, true);

				child = soapfac.createOMElement("Payload", batch, body);
				child.addChild(binaryNode);
				bodyElem.addChild(child);

				binaryNode.setOptimize(true);
			} else {
				// CheckSum
				child = soapfac.createOMElement("CheckSum", batch, body);
				bodyElem.addChild(child);

				// Payload
				child = soapfac.createOMElement("Payload", batch, body);
				bodyElem.addChild(child);
			}
		}

		// ErrorCode
		child = soapfac.createOMElement("ErrorCode", batch, body);
		child.setText(errorCode);
		bodyElem.addChild(child);

		// ErrorMessage
		child = soapfac.createOMElement("ErrorMessage", batch, body);
		child.setText(errorMsg);
		bodyElem.addChild(child);

		// setup output
		OMOutputFormat oof = new OMOutputFormat();
		oof.setDoOptimize(true);  // optimize binary nodes
		// Turning SwA off while optimization is on selects MTOM packaging.
		oof.setDoingSWA(false); // false for mtom

		String action = "BatchResultsRetrievalTransaction";
		String cType = "application/soap+xml";

		oof.setContentType(cType);
		oof.setSOAP11(false);
		// The MTOM content type is derived from the same output format used for serializing, so
		// its boundary matches the written stream.
		cType = oof.getContentTypeForMTOM("application/soap+xml");


		BufferedFileOutputStream bfos = new BufferedFileOutputStream();
		// serializeAndConsume writes the envelope and consumes the tree, so env cannot be
		// serialized again after this call.
		env.serializeAndConsume(bfos, oof);


		// The business message carries the MTOM content type plus the fixed
		// BatchResultsRetrievalTransaction action. The receiver needs this to split the multipart
		// stream.
		mMessageContext.getBusinessMsg().getMessage().setContentType( cType + "; action=\"" + action + "\"");

		// The returned stream reads back exactly the bytes just serialized.
		BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
		return bfis;
	}


	/**
	 * Returns SOAP message from internal representation
	 * @return SOAP message
	 */
	@Override
	public SOAPMessage getSOAPMessage() {
		return mSOAP;
	}

	/**
	 * Returns internal request object
	 * @return request object
	 */
	@Override
	public ICAQHSOAPRequestObject getRequestObject() {
		// Fields are filled by processSOAPMessage or processSOAPResponse, depending on the
		// direction of the message just parsed.
		return requestObject;
	}

	@Override
	protected BufferedFileInputStream createOBRequest(org.apache.axiom.soap.SOAPMessage msg, Object content) throws Exception {


		// The envelope already built by the header step is reused, and a new body is created on it
		// for the request element.
		SOAPEnvelope env = msg.getSOAPEnvelope();
		SOAPBody body = soapfac.createSOAPBody(env);

		// The outbound request carries only PayloadType, ProcessingMode, PayloadID, TimeStamp,
		// SenderID, ReceiverID and CORERuleVersion. Null map values are passed to setText as they
		// are.
		OMElement bodyElem = soapfac.createOMElement(COREEnvelopeBatchResultsRetrievalRequest_QNAME);
		body.addChild(bodyElem);


		Map<String, String> caqhMap = mMessageContext.getCaqhMap();
		String payloadType = caqhMap.get("PayloadType");
		String payloadID = caqhMap.get("PayloadID");
		String payloadLen = caqhMap.get("PayloadLength");
		String processMode = caqhMap.get("ProcessingMode");
		String timeStamp = caqhMap.get("TimeStamp");
		String senderID = caqhMap.get("SenderID");
		String receiverID = caqhMap.get("ReceiverID");
		String coreRuleVersion = caqhMap.get("CORERuleVersion");
		String checkSum = null;

		OMNamespace batch = soapfac.createOMNamespace(
			COREEnvelopeBatchResultsRetrievalRequest_QNAME.getNamespaceURI(),
			COREEnvelopeBatchResultsRetrievalRequest_QNAME.getPrefix());

		OMElement child;

		// PayloadType
		child = soapfac.createOMElement("PayloadType", batch, body);
		child.setText(payloadType);
		bodyElem.addChild(child);

		// ProcessingMode
		child = soapfac.createOMElement("ProcessingMode", batch, body);
		child.setText(processMode);
		bodyElem.addChild(child);

		// PayloadID
		child = soapfac.createOMElement("PayloadID", batch, body);
		child.setText(payloadID);
		bodyElem.addChild(child);

		// TimeStamp
		child = soapfac.createOMElement("TimeStamp", batch, body);
		child.setText(timeStamp);
		bodyElem.addChild(child);

		// SenderID
		child = soapfac.createOMElement("SenderID", batch, body);
		child.setText(senderID);
		bodyElem.addChild(child);

		// ReceiverID
		child = soapfac.createOMElement("ReceiverID", batch, body);
		child.setText(receiverID);
		bodyElem.addChild(child);

		// CORERuleVersion
		child = soapfac.createOMElement("CORERuleVersion", batch, body);
		child.setText(coreRuleVersion);
		bodyElem.addChild(child);

		// setup output
		OMOutputFormat oof = new OMOutputFormat();
		oof.setDoOptimize(true);  // optimize binary nodes
		oof.setDoingSWA(false); // false for mtom

		String action = "BatchResultsRetrievalTransaction";

		// The content type set here is replaced a few lines later by the MTOM content type that
		// the format reports for application/soap+xml.
		String cType = "multipart/related";

		oof.setContentType(cType);
		oof.setSOAP11(false);
		cType = oof.getContentTypeForMTOM("application/soap+xml");

		BufferedFileOutputStream bfos = new BufferedFileOutputStream();
		// As with the response, the envelope is consumed by serialization and must not be written
		// again.
		env.serializeAndConsume(bfos, oof);

		mMessageContext.getBusinessMsg().getMessage().setContentType( cType + "; action=\"" + action + "\"");


		BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);
		return bfis;

	}

	@Override
	public BufferedFileInputStream createSOAPRequest( Object content) throws Exception {

		// The header must exist before the body is added, because createOBRequest takes the
		// envelope from this message.
		org.apache.axiom.soap.SOAPMessage soapmsg = createOBSOAPHeader( mMessageContext );

		return createOBRequest(soapmsg, content);
	}

	@Override
	public void processSOAPResponse() throws Exception {

		// This parse follows the same rules as processSOAPMessage, with two differences: ErrorCode
		// and ErrorMessage are accepted as normal fields, and a bad PayloadLength quietly becomes
		// 0 without raising the error flag.
		Iterator bodyIter= mSOAP.getSOAPBody().getChildElements();
		while (bodyIter.hasNext()) {
			Object bodyNode = bodyIter.next();
			if (!(bodyNode instanceof SOAPElement)) continue;
			SOAPElement	CORE2Elem = (SOAPElement)bodyNode;

			Iterator core2Iter = CORE2Elem.getChildElements();
			while (core2Iter.hasNext()) {
			    Object childNode = core2Iter.next();
			    if (!(childNode instanceof SOAPElement)) continue;
			    SOAPElement el = (SOAPElement)childNode;

			    if (el.getLocalName().equals("PayloadType")) {
	            	requestObject.setPayloadType(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("ProcessingMode")) {
	            	requestObject.setProcessingMode(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("PayloadID")) {
	            	requestObject.setPayloadID(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("PayloadLength")) {
			    	Long l = 0L;
			    	try{
			    		l = Long.valueOf(el.getTextContent().trim()).longValue();
			    	}catch(java.lang.NumberFormatException nfe) {

			    	}
	            	requestObject.setPayloadLength(l);
			    }else if (el.getLocalName().equals("TimeStamp")) {
	            	requestObject.setTimeStamp(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("SenderID")) {
	            	requestObject.setSenderID(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("ReceiverID")) {
	            	requestObject.setReceiverID(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("CORERuleVersion")) {
	            	requestObject.setCORERuleVersion(el.getTextContent().trim());
	            }else if (el.getLocalName().equals("CheckSum")) {
	            	requestObject.setCheckSum(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("Payload")) {
			    	// skip payload, the data is read from the attachments below
			    }else if (el.getLocalName().equals("ErrorCode")) {
	            	requestObject.setErrorCode(el.getTextContent().trim());
			    }else if (el.getLocalName().equals("ErrorMessage")) {
	            	requestObject.setErrorMessage(el.getTextContent().trim());
			    }else{
			    	// unknown element is reported as an error
			    	requestObject.setErrorCode(el.getLocalName());
	            	requestObject.isError(true);
			    }
			}
		}

		bodyIter= mSOAP.getSOAPBody().getChildElements();
		while (bodyIter.hasNext()) {
			bodyIter.next();
		}

			// copy all attachment data into the request content
			Iterator attiter = mSOAP.getAttachments();
			// Every attachment's raw content is concatenated, in iteration order, into one buffer.
			// With no attachments, the request content is an empty stream.
			try{
			    BufferedFileOutputStream bfos = new BufferedFileOutputStream();
			    while(attiter.hasNext()){
			    	AttachmentPart part = (AttachmentPart)attiter.next();

			    	// Each attachment stream is closed in finally, even if copying fails. The
			    	// exception is then rethrown to the caller.
			    	InputStream is = part.getRawContent();
			    	try {
			    	int r = -1;
			        byte[] b = new byte[1024*4];
			    	while ((r = is.read(b)) != -1) {
			             bfos.write(b, 0, r);
			        }
			    	} finally {
			    		is.close();
			    	}
			    }
			    // Content is assigned only after every attachment has been copied, so a failure
			    // part-way leaves the earlier content unchanged.
			    requestObject.setContent( new BufferedFileInputStream(bfos));
			}catch(Exception ex){
				throw ex;
			}


	}
}
