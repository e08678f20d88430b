/*
 * Builds an outbound ebMS3 user message from its message context. init fills the message
 * properties, parses the request text or file into the SOAP body element, and records one PartInfo
 * per configured payload part. It then adds the business attachments, each with its own PartInfo
 * and optional compression properties. PayloadInfo is set on the user message only when at least
 * one part was collected, and the extension element is set last. Both helpers write into the same
 * PayloadInfo, payload parts before attachment parts.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.MessageProperties;
import com.tibco.ax.ebms3.ebxmltags.PartInfo;
import com.tibco.ax.ebms3.ebxmltags.PartProperties;
import com.tibco.ax.ebms3.ebxmltags.PayloadInfo;
import com.tibco.ax.ebms3.ebxmltags.Property;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3TransactionContext;
import com.tibco.ax.ebms3.runtime.exception.EBMS3RuntimeException;
import com.tibco.ax.ebms3.runtime.inbound.EBMS3IBMsgReplyContext;
import com.tibco.ax.ebms3.runtime.outbound.EBMS3OBMsgContext;
import com.tibco.ax.ebms3.util.EBMS3Util;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.axiom.om.impl.dom.jaxp.DOOMDocumentBuilderFactory;
import org.apache.axis2.util.DefaultEntityResolver;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class RequestMessage extends DefaultMessage {

	private static final long serialVersionUID = -3555463250825473275L;

	public RequestMessage(MessageContext messageContext)
			throws EBMS3BuildException {
		super(messageContext);
		isSignal = false;
	}
	
	public RequestMessage(MessageContext messageContext, int messageType)
			throws EBMS3BuildException {
		super(messageContext, messageType);
		isSignal =false; //set request message to false
		
	}
	
	/**
	 * Does nothing for a message without a user message.
	 */
	@Override
	protected void init() throws EBMS3BuildException{
			
		if (!message.hasUserMessage()) {
			return;
		}
		// check operationInfo's compress;
		boolean isCompress = false;

		// The compression flag comes from the operation info and is passed to both helpers.
		// processAttachement uses it to tag each attachment part.
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) m_MessageContext
				.getCurrentTransactionContext();
		EBMS3OperationInfo opInfo = trContext.getOperationInfo();
		isCompress = opInfo.getCompressDoc();
		HashMap payloadInfoMap = null;
		HashMap msgProps = null;
		// Outbound contexts and inbound reply contexts both supply payload info and properties.
		// For any other context both maps stay null, so no properties are set and the payload
		// helpers receive null part info.
		if (m_MessageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) m_MessageContext;
			payloadInfoMap = msgContext.getPayloadInfo();
			msgProps = msgContext.getMsgProps();
		} else if (m_MessageContext instanceof EBMS3IBMsgReplyContext) {
			EBMS3IBMsgReplyContext msgContext = (EBMS3IBMsgReplyContext) m_MessageContext;
			payloadInfoMap = msgContext.getPayloadInfo();
			msgProps = msgContext.getMsgProps();
		}

		// The "Property" entry is a map whose values are maps with "name" and "value" keys, and
		// null entries are skipped. For example, {"p1": {"name": "a", "value": "b"}} yields one
		// Property a=b.
		if (msgProps != null) {
			HashMap props = (HashMap) msgProps
					.get("Property");
			Iterator iter = props.values().iterator();
			MessageProperties mps = new MessageProperties();
			while (iter.hasNext()) {
				HashMap prop = (HashMap) iter.next();

				if (prop == null) {
					continue;
				}
				String name = (String) prop
						.get("name");
				String value = (String) prop
						.get("value");
				Property p = new Property();
				p.setName(name);
				p.setValue(value);
				mps.getProperty().add(p);
			}

			message.getUserMessage().setMessageProperties(mps);
		}
		Object payloadPartInfoObj = null;
		Object attachmentPartInfoObj = null;
		// "PAYLOAD" holds the configured body parts and "ATTACHMENT" holds the configured
		// attachment parts.
		if (payloadInfoMap != null) {
			payloadPartInfoObj = payloadInfoMap.get("PAYLOAD");
			attachmentPartInfoObj = payloadInfoMap.get("ATTACHMENT");
		}
		
		PayloadInfo payloadInfo = new PayloadInfo();
		// Parser configuration and SAX errors are only printed here. An I/O error while reading
		// the payload becomes an EBMS3RuntimeException.
		try {
			processPayloadRequest(payloadInfo, payloadPartInfoObj, isCompress);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			throw new EBMS3RuntimeException("The payload could not be read: " + e.getMessage());
		}
		processAttachement(payloadInfo, attachmentPartInfoObj, isCompress);

		// PayloadInfo is attached only if it has parts, so a message with neither payload nor
		// attachments carries none.
		if (payloadInfo != null) {
			List<PartInfo> pis = payloadInfo.getPartInfo();
			if (pis != null && pis.size() > 0) {

				message.getUserMessage().setPayloadInfo(payloadInfo);
			}
		}
		
		EBMS3OBMsgContext ebXMLOBMsgContext = m_MessageContext instanceof EBMS3OBMsgContext ? (EBMS3OBMsgContext)m_MessageContext : null;
		
		if (ebXMLOBMsgContext != null && ebXMLOBMsgContext.getSequenceNo() != -1) {
		}
		
		setExtensionElement();
		
		
	}
	
	/**
	 * Request text and request file are read only from an outbound context. If both are blank,
	 * including for any other context, nothing is added.
	 */
	private void processPayloadRequest(PayloadInfo payloadInfo, Object payloadPartInfoObj, boolean isCompress) throws ParserConfigurationException, SAXException, IOException {
		String request = null;
		String requestFile = null;
		if (m_MessageContext instanceof EBMS3OBMsgContext) {
			EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext) m_MessageContext;
			request = msgContext.getRequest();
			requestFile = msgContext.getRequestFile();
		}

		if (StringUtils.isBlank(request) && StringUtils.isBlank(requestFile)) {
			return;
		}
		
		// A missing file is rejected. A file no larger than fileSizeThresHold is read line by
		// line, with each line ending in '\n' and the result trimmed, into request. requestFile is
		// then cleared so that the parsing below uses the in-memory string. Larger files stay on
		// disk and are streamed.
		if (requestFile != null) {
			File fReqFile = new File(requestFile);
			if (!fReqFile.exists()) {
				throw new EBMS3RuntimeException("The payload is not found.");
			}
			long fLen = fReqFile.length();
			if (fLen <= EBMS3Util.fileSizeThresHold) {
				StringBuffer sb = new StringBuffer();
				BufferedReader br = new BufferedReader(new FileReader(fReqFile));
				try {
					String sLine = null;
					while ((sLine = br.readLine()) != null) {
						sb.append(sLine).append('\n');
					}
				} finally {
					br.close();
				}
				request = sb.toString().trim();
				requestFile = null;
			}
		}
		
		// Handles a map of configured payload parts. A non-null value that is not a map adds
		// nothing.
		if (payloadPartInfoObj instanceof HashMap) {
		
			HashMap payloadPartInfos = (HashMap )payloadPartInfoObj;
			boolean isXmlDoc = true;
			Document msgDoc = null;
			InputStream is = null;
			try {
				if (requestFile != null) {
					is = new FileInputStream(new File(requestFile));
				}else{
					is = new ByteArrayInputStream(request.getBytes());
				}
				// The stream's available size chooses the parser. Above the threshold, a DOOM
				// builder with the default entity resolver and parser error handler is used;
				// otherwise XMLUtils.newDocument parses it.
				int size = is.available();
				if (size > EBMS3Util.fileSizeThresHold) {
					DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
					DocumentBuilder db = dbf.newDocumentBuilder();
					db.setEntityResolver(new DefaultEntityResolver());
					db.setErrorHandler(new XMLUtils.ParserErrorHandler());

					msgDoc= db.parse(is);
				}else{
					msgDoc = XMLUtils.newDocument(is);
				}
			} catch (ParserConfigurationException e) {
				isXmlDoc = false;
			} catch (SAXException e) {
				isXmlDoc = false;
			} catch (IOException e) {
				isXmlDoc = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
					}
				}
			}
			// Each configured part yields a PartInfo built from its map, the request text and the
			// XML flag.
			Iterator iter = payloadPartInfos.values().iterator();
			int hrefCount = 0;
			String bodyElementId = null;
			while (iter.hasNext()) {		
				HashMap payloadPartInfo = (HashMap)iter.next();
				String pHref = (String)payloadPartInfo.get("href");
				if (StringUtils.isNotBlank(pHref)) {
					hrefCount++;
					bodyElementId = pHref;
				}
				PartInfo partInfo = EBMS3Util.verifyAndBuildPayloadInfo(payloadPartInfo, request, isXmlDoc);
		
				payloadInfo.getPartInfo().add(partInfo);
			}
			Element bodyContent = null;
			// A payload that is not well-formed XML is rejected here, even though its parts were
			// already added.
			if (!isXmlDoc) {
				throw new EBMS3RuntimeException(
						"The payload is not an XML format or the xml is not well formed.");
			}
			
			 // The parsed root element becomes the SOAP body element.
			 bodyContent = msgDoc.getDocumentElement();
			
			if (bodyContent != null) {
				message.setBodyElement(bodyContent);
			}
		}else if (payloadPartInfoObj == null){
			//This is the case: no <payload> element in configuration xml , 
			//then put the whole request into payload part info and the 
			//payload part element not exist in the whole document.

			Document msgDoc = null;
			boolean isXmlDoc = true;
			InputStream is = null;
			try {
				if (requestFile != null) {
					is = new FileInputStream(new File(requestFile));
				}else{
					is = new ByteArrayInputStream(request.getBytes());
				}
				int size = is.available();
				if (size > EBMS3Util.fileSizeThresHold) {
					DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
					DocumentBuilder db = dbf.newDocumentBuilder();
					db.setEntityResolver(new DefaultEntityResolver());
					db.setErrorHandler(new XMLUtils.ParserErrorHandler());

					msgDoc= db.parse(is);
				}else{
					msgDoc = XMLUtils.newDocument(is);
				}
			} catch (ParserConfigurationException e) {
				isXmlDoc = false;
			} catch (SAXException e) {
				isXmlDoc = false;
			} catch (IOException e) {
				isXmlDoc = false;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException ioe) {
					}
				}
			}
		
			if (!isXmlDoc) {
				throw new EBMS3RuntimeException(
						"The payload is not an XML format or the xml is not well formed.");
			}
			// Unlike the mapped case, a single PartInfo with no fields set is added for the whole
			// body.
			message.setBodyElement(msgDoc.getDocumentElement());
			payloadInfo.getPartInfo().add(new PartInfo());
		}
	}
	
	/**
	 * Attachments come from the outbound additional data under "bc-attachments". All of them are
	 * added to the message, and one PartInfo per attachment is appended in list order.
	 */
	private void processAttachement(PayloadInfo payloadInfo, Object partInfos, boolean isCompress) {
		List<BCAttachmentData> attachments = (List<BCAttachmentData>) m_MessageContext
				.getBusinessMsg().getOBAdditionalMsgData().get(
						"bc-attachments");
		if (attachments != null && attachments.size() > 0) {
			message.addAttachements(attachments);

			for (int i = 0; i < attachments.size(); i++) {
				BCAttachmentData data = (BCAttachmentData) attachments.get(i);
				// The content id is matched against the configured attachment parts. A matching
				// map builds the PartInfo from configuration. Otherwise the href is the content id
				// with "cid:" prepended when absent, so "a1@host" becomes "cid:a1@host" and
				// "cid:a1" stays as it is.
				String cid = data.contentID().toString();
				PartInfo partInfo = null;
				if (partInfos instanceof HashMap) {
					Object partInfoMap = EBMS3Util.getPartInfoByCID(cid,(HashMap)partInfos);
					if (partInfoMap instanceof HashMap) {
						partInfo = EBMS3Util
								.buildAttachmentPartInfo((HashMap)partInfoMap);
					}else{
						partInfo = new PartInfo();
						
						if (cid.startsWith("cid:")== false) {
							cid = "cid:"+ cid;
						}
		                partInfo.setHref(cid);
					}
				}else{
					partInfo = new PartInfo();
					if (!cid.startsWith("cid:")) {
						cid = "cid:"+ cid;
					}
	                partInfo.setHref(cid);
					
				}
				
				// With compression, CompressionType "application/gzip" is appended to the part
				// properties, which are created if missing. MimeType is added from the
				// attachment's content type only when that type is non-empty and no MimeType
				// property exists yet.
				if (isCompress) {
					if (partInfo == null) {
						partInfo = new PartInfo();
					}
					PartProperties partProps = partInfo.getPartProperties();
					if (partProps == null) {
						partProps = new PartProperties();
						partInfo.setPartProperties(partProps);
					}
					Property compressProp = new Property();
					compressProp.setName("CompressionType");
					compressProp.setValue("application/gzip");
					partProps.getProperty().add(compressProp);
					List<Property> props = partProps.getProperty();
					String cType = data.contentType();
					if (StringUtils.isNotEmpty(cType) && !EBMS3MessagesUtil.isPropertyExist(props, "MimeType")) {
						Property mimeTypeProp = new Property();
						mimeTypeProp.setName("MimeType");
						mimeTypeProp.setValue(cType);
						props.add(mimeTypeProp);
					}
				}
				payloadInfo.getPartInfo().add(partInfo);
			}
			
		}
	}

	public RequestMessage(EBMS3Message message) {
		super(message);
		
	}

	@Override
	public String getMessageType() {
		return "Request";
	}
	
	@Override
	public void postPackageMessage(MessageContext context) throws EBMS3BuildException{
		EBMS3TransactionContext trContext = (EBMS3TransactionContext) context
				.getCurrentTransactionContext();
		EBMS3OBMsgContext obContext = (EBMS3OBMsgContext)context;
	}
	
/**
 * After base validation passes, findPayload is called for its effect on the context and the result
 * is true. A base failure returns false without looking for a payload.
 */
@Override
public boolean postValidate( MessageContext mc)
{
	if (super.postValidate(mc)) {
		
		findPayload(mc);
		
		
		
		return true;
	}
	return false;
}

}
