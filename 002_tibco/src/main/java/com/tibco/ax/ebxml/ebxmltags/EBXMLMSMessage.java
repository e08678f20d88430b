package com.tibco.ax.ebxml.ebxmltags;

import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * The interface of EBXML message. EBXML Message defined access tO EBXML
 * Header,Anchor,PayLoad and other ancillary information for a message.
 * 
 * 
 */

public interface EBXMLMSMessage extends java.io.Serializable {

    /**
     * Get the version of the body and headers of the XML document handled by
     * this envelope wrapper.
     * 
     * @return the version of the message
     */

    String getVersion();

    /**
     * Header elements come in get/set pairs. Nothing in this interface promises a non-null result,
     * so callers should allow for an element that is absent from the message.
     */
    MessageHeader getMessageHeader();

    void setMessageHeader(MessageHeader header);

    void setAcknowledgment(Acknowledgment ack);

    Acknowledgment getAcknowledgment();

    void setAckRequested(AckRequested ackRequested);

    AckRequested getAckRequested();

    void setManifest(Manifest manifest);

    Manifest getManifest();

    void setMessageOrder(MessageOrder messageorder);

    MessageOrder getMessageOrder();

    void setErrorList(ErrorList error);

    ErrorList getErrorList();

    void setSyncReply(SyncReply sync);

    SyncReply getSyncReply();

    void setStatusRequest(StatusRequest statusRequest);

    StatusRequest getStatusRequest();

    void setStatusResponse(StatusResponse statusResponse);

    StatusResponse getStatusResponse();

    EBXMLTag getBodyElement();

    void setBodyElement(EBXMLTag body);

    /**
     * Any failure to read the stream is reported as EBXMLParseException.
     */
    void unMarshal(InputStream instream) throws EBXMLParseException;

    /**
     * The body is passed here separately from setBodyElement. Build failures are reported as
     * EBXMLBuildException.
     */
    void marshal(OutputStream outstream, EBXMLTag body)
            throws EBXMLBuildException;

    /**
     * Retrieve array of all headers in the EBXML Envelope header. From the
     * point of view of BC, only EBXML Message headers may exist (i.e. only
     * wildcarded headers row ebxml namespace allowed for incoming messages).
     * 
     * 
     * 
     * @return null if there are no headers or array of EBXMLTag objects.
     */

    public EBXMLTag[] getHeaderElements();

    /**
     * 
     * Is message is a 'Signal Only' - i.e. not signal asynchronous mode.
     * 
     * @return
     */
    public boolean isAcceptanceAckOnly();

    /**
     * Is message is a 'Error Only' - i.e. not error passing - May be ebXML
     * SOAP fault received in response to a request or Error message received
     * asynchronously.
     * 
     * @return
     */
    public boolean isErrorMessage();

    /**
     * Returns whether this message contains an Exception
     * 
     * @return boolean whether this message contains an Exception
     */
    public boolean isException();

    /**
     * Is Message service handler message used for in-band messaging service
     * handler messages
     * 
     * @return
     */
    public boolean isMessageService();

    /**
     * Is a message part of the InSequence mode of operation.
     * 
     * @return
     */
    public boolean isInSequence();

    /**
     * Is message is a 'Message Service Handler Only' - i.e. not message service
     * handler message in synchronous mode - ping,pong,status request, status
     * response
     * 
     * @return
     */
    public boolean isMshAckOnly();

    /**
     * Is this message a Ping Message Service Handler message (i.e a
     * MessageData message with a PING service and PING responses for this
     * message should not be passed up.
     * 
     * @return
     */
    public boolean isPing();

    /**
     * Is this message a Pong Message Service Handler message (i.e a
     * MessageData message with a PING service and PING responses for this
     * message should not be passed up.
     * 
     * @return
     */
    public boolean isPong();

    /**
     * Is message is a 'Reciept Only' - i.e. not receipt in asynchronous mode.
     * 
     * @return
     */
    public boolean isRecieptOnly();

    /**
     * Is this message a statusrequest message. Note this does not inticate
     * whether the message is processed as a message service type message
     * 
     * @return
     */
    public boolean isStatusRequest();

    /**
     * Is this message a statusresponse message. Note this does not inticate
     * whether the message is processed as a message service type message
     * 
     * @return
     */
    public boolean isStatusResponse();

    /**
     * Does this message have confidentiality applied by BC
     * 
     * @return
     */
    public boolean isConfidential();

    /**
     * Is REQUEST message type, i.e. it requires a reply/response.
     * 
     * @return whether this message is REQUEST message type.
     */
    public boolean isRequest();

    /**
     * Is RESPONSE message type, i.e. it is a reply/response or asynchronous
     * signal (in context interface provided by message being marshalled/parsed)
     * 
     * @return whether this message is RESPONSE message type.
     */
    public boolean isResponse();

    /**
     * Does this message have signing applied by BC
     * 
     * @return
     */
    public boolean isSigned();

    /**
     * These contains checks sit alongside the is checks above. Which ones can be true together is
     * left to the implementation.
     */
    public boolean containsMskAck();

    public boolean containsMessageHeader();

    public boolean containsError();

    public boolean containsPayLoads();

    public boolean containsRecieptAck();

    public boolean computeResponseType();

    /**
     * Attachments are BCAttachmentData values that can be added singly or as a list and looked up
     * by cid.
     */
    public List<BCAttachmentData> getAttachements();

    public void addAttachements(List<BCAttachmentData> attacements);

    public void addAttachement(BCAttachmentData attachement);

    /**
     * Call containAttachement first when the cid may not be present, because this interface does
     * not define the result for an unknown cid.
     */
    public BCAttachmentData getAttachement(String cid);

    public boolean containAttachement(String cid);

    /**
     * The message type is a plain String with no fixed set of values defined here.
     */
    public String getMessageType();

    public void setMessageType(String ebXmlMessageType);

    /**
     * References are held as a list of ReferenceType. getReferenceId returns them as an array of
     * Strings.
     */
    public void setDsReferences(List<ReferenceType> references);

    public List<ReferenceType> getDsReferences();

    public String[] getReferenceId();

    public String getPayloadAsString();

    /**
     * The payload is given as an attachment, and getPayloadAsString reads it back as text.
     */
    public void setPayload(BCAttachmentData payloadAttachment);
}
