/*
 * Builds the ebMS3 user message for a response, and decides per message whether sync replies,
 * acknowledgements, non-repudiation and username authentication apply, based on the request
 * action's sync mode. init runs messageSpecificInit first. That step copies message properties,
 * reads the response text or file, parses it as XML into the SOAP body, and collects the payload
 * and attachment part infos. init then records message ID, action and service on inbound contexts,
 * adds an acknowledgement for synchronous two-way transactions, and finally sets the extension
 * element. Payload part infos come from a "PAYLOAD" map and attachment part infos from an
 * "ATTACHMENT" map, both read from the outbound or inbound-reply context.
 */
package com.tibco.ax.ebms3.ebxmltags.runtime;

import com.tibco.ax.ebms3.ebxmltags.CollaborationInfo;
import com.tibco.ax.ebms3.ebxmltags.EBMS3BuildException;
import com.tibco.ax.ebms3.ebxmltags.EBMS3Message;
import com.tibco.ax.ebms3.ebxmltags.MessageInfo;
import com.tibco.ax.ebms3.ebxmltags.MessageProperties;
import com.tibco.ax.ebms3.ebxmltags.PartInfo;
import com.tibco.ax.ebms3.ebxmltags.PartProperties;
import com.tibco.ax.ebms3.ebxmltags.PayloadInfo;
import com.tibco.ax.ebms3.ebxmltags.Property;
import com.tibco.ax.ebms3.opinfo.EBMS3OperationInfo;
import com.tibco.ax.ebms3.runtime.EBMS3InboundMsgInterface;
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
import java.io.InputStreamReader;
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ResponseMessage extends DefaultMessage {

	private static final long serialVersionUID = -6669525697997082250L;

	public ResponseMessage(){
		super();
		// Marks the built message as a user message rather than a signal; every constructor here
		// except the one wrapping an existing EBMS3Message sets this.
		isSignal = false;
	}

	public ResponseMessage(MessageContext mc) throws EBMS3BuildException{
		super(mc);
		isSignal = false;
	}
    
    public ResponseMessage(MessageContext mc, int msgType) throws EBMS3BuildException {
        super(mc, msgType);
        isSignal = false;
    }

	/**
	 * Order matters: the user message content must exist before message ID, action and service can
	 * be copied from it, and the extension element is set last whether or not an acknowledgement
	 * was added.
	 */
	@Override
	protected void init() throws EBMS3BuildException {

		// ebMS3 message specific
		messageSpecificInit();

		// Only inbound contexts receive the current message ID, action and service, and only when
		// a user message is present.
		if(m_MessageContext instanceof EBMS3InboundMsgInterface) {
			if(message.hasUserMessage()) {
				MessageInfo msgInfo = message.getUserMessage().getMessageInfo();
				CollaborationInfo colla = message.getUserMessage().getCollaborationInfo();
				((EBMS3InboundMsgInterface)m_MessageContext).setCurrentMessageID(msgInfo.getMessageId());
				((EBMS3InboundMsgInterface)m_MessageContext).setCurrentAction(colla.getAction());
				// The service type becomes a prefix when present: type "t" with value "s" gives
				// "t:s", while an empty or null type gives just "s".
				String psp = StringUtils.isEmpty(colla.getService().getType()) ? "" : colla.getService().getType()+":";
				((EBMS3InboundMsgInterface)m_MessageContext).setCurrentServcice(psp + colla.getService().getValue());
			}
		}
		// ebMS3 signals
		EBMS3OperationInfo pperationInfo = ((EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext()).getOperationInfo();
		// The acknowledgement is added only for two-way transactions whose request action reply
		// pattern is exactly "synchronous"; the comparison is case-sensitive.
		if (pperationInfo.isTwoWayTransaction() && "synchronous".equals(pperationInfo.getRequestAction().getResponseReplyPattern())) {
		    setAcknowledgement();
		}
        setExtensionElement();
	}

    /**
     * Fills the user message's properties and payload info; signal-only messages return at once
     * and get none of this.
     */
    protected void messageSpecificInit() throws EBMS3BuildException {
        if (!message.hasUserMessage()) {
            return;
        }

        boolean isCompress = false;
        EBMS3TransactionContext trContext = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
        EBMS3OperationInfo opInfo = trContext.getOperationInfo();
        // This flag drives the gzip CompressionType property that processAttachement adds to
        // attachment part infos.
        isCompress = opInfo.getCompressDoc();

        HashMap payloadInfoMap = null;
        HashMap msgProps = null;
        // Both supported context types supply the payload-info map and message properties; any
        // other context leaves both null, so no properties are set and the payload is handled as
        // having no part-info map.
        if (m_MessageContext instanceof EBMS3OBMsgContext) {
            EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext)m_MessageContext;
            payloadInfoMap = msgContext.getPayloadInfo();
            msgProps = msgContext.getMsgProps();
        } else if (m_MessageContext instanceof EBMS3IBMsgReplyContext) {
            EBMS3IBMsgReplyContext msgContext = (EBMS3IBMsgReplyContext)m_MessageContext;
            payloadInfoMap = msgContext.getPayloadInfo();
            msgProps = msgContext.getMsgProps();
        }

        // get message property
        if (msgProps != null) {
            // The "Property" entry is expected to be a map whose values are maps with "name" and
            // "value" keys; the outer keys are ignored, null entries are skipped, and order
            // follows HashMap iteration.
            HashMap props = (HashMap)msgProps.get("Property");
            Iterator iter = props.values().iterator();
            MessageProperties mps = new MessageProperties();
            while (iter.hasNext()) {
                HashMap prop = (HashMap)iter.next();
                if (prop != null) {
                    String name = (String)prop.get("name");
                    String value = (String)prop.get("value");
                    Property p = new Property();
                    p.setName(name);
                    p.setValue(value);
                    mps.getProperty().add(p);
                }
            }
            // MessageProperties is set even when it ends up empty, as long as msgProps was
            // present.
            message.getUserMessage().setMessageProperties(mps);
        }

        // get PayloadInfo / PartInfo
        Object payloadPartInfoObj = null;
        Object attachmentPartInfoObj = null;
        if (payloadInfoMap != null) {
            // "PAYLOAD" and "ATTACHMENT" hold the part-info maps for the body payload and for
            // attachments respectively; either may be absent.
            payloadPartInfoObj = payloadInfoMap.get("PAYLOAD");
            attachmentPartInfoObj = payloadInfoMap.get("ATTACHMENT");
        }
        PayloadInfo payloadInfo = new PayloadInfo();

        // Checked parser and I/O exceptions are printed and swallowed here, so building continues
        // with whatever part infos had been added before the failure.
        try {
            processPayloadResponse(payloadInfo, payloadPartInfoObj, isCompress);
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Attachment part infos are appended after the payload ones, so payload PartInfo entries
        // always come first in the list.
        processAttachement(payloadInfo, attachmentPartInfoObj, isCompress);

        // PayloadInfo can only be added if it is not empty
        if (payloadInfo != null) {
            List<PartInfo> pis = payloadInfo.getPartInfo();
            // PayloadInfo is attached only if at least one PartInfo was added by the payload or
            // attachment step.
            if (pis != null && pis.size() > 0) {
                message.getUserMessage().setPayloadInfo(payloadInfo);
            }
        }

        if (m_MessageContext instanceof EBMS3OBMsgContext) {
            EBMS3OBMsgContext ebMS3OBMsgContext = (EBMS3OBMsgContext)m_MessageContext;
            if (ebMS3OBMsgContext.getSequenceNo() != -1) {
            }
        }

    }

    /**
     * Turns the response into the SOAP body element and adds payload part infos; the response
     * comes from either a string or a file on the outbound context.
     */
    private void processPayloadResponse(PayloadInfo payloadInfo, Object payloadPartInfoObj, boolean isCompress) throws ParserConfigurationException, SAXException, IOException {
        String response = null;
        String responseFile = null;
        
        // Only outbound contexts supply a response; for any other context both stay null and the
        // method returns at the blank check.
        if(m_MessageContext instanceof EBMS3OBMsgContext){
            EBMS3OBMsgContext msgContext = (EBMS3OBMsgContext)m_MessageContext;
            response = msgContext.getResponse();
            responseFile = msgContext.getResponseFile();
        }
        
        // With neither a response string nor a file, no body element and no payload PartInfo are
        // produced.
        if(StringUtils.isBlank(response) && StringUtils.isBlank(responseFile)) {
            return;
        }

        // A response file takes precedence: its content replaces any response string, and a
        // missing file raises a runtime exception.
        if (responseFile != null) {
            File fRespFile = new File(responseFile);
            if (!fRespFile.exists()) {
                throw new EBMS3RuntimeException("The payload is not found.");
            }
            StringBuffer sb = new StringBuffer();
            BufferedReader br = new BufferedReader(new FileReader(fRespFile));
            try {
                String sLine = null;
                while (((sLine = br.readLine()) != null)) {
                    sb.append(sLine).append('\n');
                }
            } finally {
                br.close();
            }
            // Lines are joined with their line breaks kept, then trimmed. This string is later
            // parsed for large payloads and passed to every PartInfo builder.
            response = sb.toString().trim();
        }

        // Three cases follow: a part-info map builds one PartInfo per entry, a null object makes
        // the whole response the body with one empty PartInfo, and any other type does nothing.
        if (payloadPartInfoObj instanceof HashMap) {
            HashMap payloadPartInfos = (HashMap)payloadPartInfoObj;
            boolean isXmlDoc = true;
            Document msgDoc = null;
            InputStream is = null;
            try {
                if (responseFile != null) {
                    is = new FileInputStream(new File(responseFile));
                } else {
                    is = new ByteArrayInputStream(response.getBytes());
                }
                // available() serves as the size estimate: the remaining file bytes for a file, or
                // the byte count of the string for an in-memory response.
                int size = is.available();

                // Above the size threshold, the response text is parsed through an Axiom DOOM
                // builder with Axis2's default entity resolver and parser error handler; otherwise
                // Axis2's XMLUtils parses the stream directly.
                if (size > EBMS3Util.fileSizeThresHold) {
                    InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(response.getBytes()));
                    InputSource inp = new InputSource(isr);
                    DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    db.setEntityResolver(new DefaultEntityResolver());
                    db.setErrorHandler(new XMLUtils.ParserErrorHandler());
                    msgDoc = db.parse(inp);
                }
                else {
                    msgDoc = XMLUtils.newDocument(is);
                }
            } catch (ParserConfigurationException e) {
                isXmlDoc = false;
            } catch (SAXException e) {
                isXmlDoc = false;
            } catch (IOException e) {
                isXmlDoc = false;
            } finally {
                // The stream is closed on every path, including parse failure.
                if (is != null) {
                    is.close();
                }
            }
            Iterator iter = payloadPartInfos.values().iterator();
            int hrefCount = 0;
            String bodyElementId = null;
            while (iter.hasNext()) {
                HashMap payloadPartInfo = (HashMap)iter.next();
                String pHref = (String) payloadPartInfo.get("href");
                if (StringUtils.isNotBlank(pHref)) {
                    hrefCount ++;
                    bodyElementId = pHref;
                }
                // Every entry gets a PartInfo built from its own map, together with the full
                // response text and whether that text parsed as XML.
                PartInfo partInfo = EBMS3Util.verifyAndBuildPayloadInfo(payloadPartInfo, response, isXmlDoc);
                payloadInfo.getPartInfo().add(partInfo);
            }
            Element bodyContent = null;
            if (!isXmlDoc) {
                throw new EBMS3RuntimeException("The payload is not an XML format, and counldn't choose one href to wrap the text.");
            }

            // The body becomes the root element of the parsed response document.
            bodyContent = msgDoc.getDocumentElement();
            if (bodyContent != null) {
                message.setBodyElement(bodyContent);
            }

        } else if (payloadPartInfoObj == null) {

            // Without any part-info map, the whole response must be XML; its root becomes the
            // body.
            Document msgDoc = null;
            boolean isXmlDoc = true;
            InputStream is = null;
            try {
                if (responseFile != null) {
                    is = new FileInputStream(new File(responseFile));
                } else {
                    is = new ByteArrayInputStream(response.getBytes());
                }
                int size = is.available();
                if (size > EBMS3Util.fileSizeThresHold) {
                    InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(response.getBytes()));
                    InputSource inp = new InputSource(isr);
                    DocumentBuilderFactory dbf = new DOOMDocumentBuilderFactory();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    db.setEntityResolver(new DefaultEntityResolver());
                    db.setErrorHandler(new XMLUtils.ParserErrorHandler());
                    msgDoc = db.parse(inp);
                }
                else {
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
                    is.close();
                }
            }
            if (!isXmlDoc) {
                throw new EBMS3RuntimeException("The payload is not an XML format, and the href doesn't exist.");
            }
            message.setBodyElement(msgDoc.getDocumentElement());
            // An empty PartInfo is added so the PayloadInfo counts as non-empty and is attached to
            // the user message.
            payloadInfo.getPartInfo().add(new PartInfo());
        }
    }

    /**
     * Adds one PartInfo per attachment found under "bc-attachments" in the business message's
     * outbound additional data; nothing happens when that list is null or empty.
     */
    private void processAttachement(PayloadInfo payloadInfo, Object partInfos, boolean isCompress) {

        List<BCAttachmentData> attachments = (List<BCAttachmentData>)m_MessageContext.getBusinessMsg().
                getOBAdditionalMsgData().get("bc-attachments");
        if (attachments != null && attachments.size() > 0) {
            // The attachment data itself goes onto the message before its part infos are built.
            message.addAttachements(attachments);
            for (int i=0; i<attachments.size(); i++) {
                BCAttachmentData data = attachments.get(i);
                String cid = data.contentID().toString();
                PartInfo partInfo = null;
                if (partInfos instanceof HashMap) {
                    // A part-info entry matched by content ID is used when it is a map; otherwise
                    // a bare PartInfo with a "cid:" href is made, so "abc" becomes "cid:abc" and
                    // "cid:abc" stays as is.
                    Object partInfoMap = EBMS3Util.getPartInfoByCID(cid, (HashMap)partInfos);
                    if (partInfoMap instanceof HashMap) {
                        partInfo = EBMS3Util.buildAttachmentPartInfo((HashMap)partInfoMap);
                    } else {
                        partInfo = new PartInfo();
                        if (!cid.startsWith("cid:")) {
                            cid = "cid:" + cid;
                        }
                        partInfo.setHref(cid);
                    }
                } else {
                    partInfo = new PartInfo();
                    if (!cid.startsWith("cid:")) {
                        cid = "cid:" + cid;
                    }
                    partInfo.setHref(cid);
                }

                // With compression on, a CompressionType property of "application/gzip" is
                // appended without checking for an existing one. MimeType is added only when the
                // attachment has a non-empty content type and no MimeType property is already
                // present.
                if (isCompress) {
                    PartProperties partProps = partInfo.getPartProperties();
                    if (partProps == null) {
                        partProps = new PartProperties();
                        partInfo.setPartProperties(partProps);
                    }
                    Property compressProp = new Property();
                    compressProp.setName("CompressionType");
                    compressProp.setValue("application/gzip");
                    partProps.getProperty().add(compressProp);

                    // props is the list returned by getProperty, so adding MimeType to it extends
                    // the part's properties directly.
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


	/**
	 * Wraps an already built EBMS3Message instead of building one from a message context.
	 */
	public ResponseMessage(EBMS3Message msg){
		super(msg);
	}

	@Override
	public String getMessageType() {
		return "Response";
	}

	/**
	 * The payload lookup runs only after the superclass validation succeeds; a failed validation
	 * returns false without touching the payload.
	 */
	@Override
	public boolean postValidate(MessageContext mc) {
		if(super.postValidate(mc)){
			findPayload(mc);
			return true;
		}
		return false;
	}

    /**
     * A request sync mode of "responseOnly", compared case-insensitively, turns off the sync
     * reply; the acknowledgement and signed-acknowledgement checks below follow the same rule.
     */
    @Override
    public boolean isSyncReplyNeeded() {
        EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
        if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(), "responseOnly")) {
            return false;
        }
        return super.isSyncReplyNeeded();
    }
        
    @Override
    public boolean isAckNeeded() {
        EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
        if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(), "responseOnly")) {
            return false;
        }
        return super.isAckNeeded();
    }

    @Override
    public boolean isAckSignedNeeded() {
        EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
        if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(), "responseOnly")) {
            return false;
        }
        return super.isAckSignedNeeded();
    }
    
   /**
    * Duplicate elimination is never requested for response messages.
    */
   @Override
   public boolean isDupEliminationNeeded() {
        return false;
    }
    
	/**
	 * In "responseOnly" mode, the non-repudiation requirement is taken from the response action
	 * rather than from the superclass.
	 */
	@Override
	public boolean isNRNeeded() {
        EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
        if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(), "responseOnly")) {
            return trx.getResponseAction().isRequireNr();
        }
        return super.isNRNeeded();
	}
	
   /**
    * Only a sync mode equal to "response", ignoring case, uses the response action's
    * username-authentication setting; any other mode, "responseOnly" included, falls through to
    * the superclass.
    */
   @Override
   public boolean isUsernameAuthenNeeded() {
        EBMS3TransactionContext trx = (EBMS3TransactionContext)m_MessageContext.getCurrentTransactionContext();
        if (StringUtils.equalsIgnoreCase(trx.getRequestAction().getSyncMode(), "response")) {
            return trx.getResponseAction().isRequireUsernameAuthen();
        }
        return super.isUsernameAuthenNeeded();
    }
	
	/**
	 * Delegates unchanged to the superclass.
	 */
	@Override
	public void setValuesToMessageContext(EBMS3InboundMsgInterface mc) {
		super.setValuesToMessageContext(mc);
	}

}
