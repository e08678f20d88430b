/*
 * Handles one batch-results acknowledgement exchange carried in SOAP 1.2 messages, in both
 * directions. On the receiving side, processSOAPMessage copies the envelope's metadata elements
 * into the shared requestObject and joins all attachment bytes into its content. createResponse
 * then builds the reply from the message context's map. On the sending side, createSOAPRequest
 * gets a header-bearing message from createOBSOAPHeader, and createOBRequest adds the body with a
 * SHA-1 checksum and the payload as an MTOM binary part. processSOAPResponse later parses the
 * reply, and both builders also set the business message's content type as a side effect.
 */
package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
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

public class CORE2BatchResultsAckSubmitProcessor
  extends CORE2AbstractSOAPProcessor
{
  /**
   * Keeps the parsed SAAJ message; the two parse methods read mSOAP, so use this constructor
   * before calling either of them.
   */
  public CORE2BatchResultsAckSubmitProcessor(MessageContext context, SOAPMessage msg)
  {
    this.mMessageContext = context;
    this.mSOAP = msg;
  }
  
  /**
   * Assigns only the context and does not set mSOAP here, so it suits the create paths, which read
   * the context map rather than a parsed message.
   */
  public CORE2BatchResultsAckSubmitProcessor(MessageContext context)
  {
    this.mMessageContext = context;
  }
  
  /**
   * Walks two levels, each element under the body and then each element under that, and skips text
   * and other non-element nodes. Fields are matched by local name only, so any namespace prefix is
   * accepted; the Payload element is skipped because the payload bytes are taken from the
   * attachments below.
   */
  public void processSOAPMessage()
    throws Exception
  {
    Long l = null;
    Iterator bodyIter = this.mSOAP.getSOAPBody().getChildElements();
    while (bodyIter.hasNext())
    {
      Object bodyNode = bodyIter.next();
      if (!(bodyNode instanceof SOAPElement)) continue;
      SOAPElement CORE2Elem = (SOAPElement)bodyNode;
      Iterator core2Iter = CORE2Elem.getChildElements();
      while (core2Iter.hasNext())
      {
        Object childNode = core2Iter.next();
        if (!(childNode instanceof SOAPElement)) continue;
        SOAPElement el = (SOAPElement)childNode;
        if (el.getLocalName().equals("PayloadType")) {
          requestObject.setPayloadType(el
            .getTextContent().trim());
        } else if (el.getLocalName().equals("ProcessingMode")) {
          requestObject.setProcessingMode(el
            .getTextContent().trim());
        } else if (el.getLocalName().equals("PayloadID")) {
          requestObject.setPayloadID(el.getTextContent().trim());
        } else if (el.getLocalName().equals("PayloadLength"))
        {
          // Long.valueOf throws NumberFormatException for text such as "12a" or for an empty value
          // after trimming, which aborts the whole parse.
          l = Long.valueOf(el.getTextContent().trim());
          requestObject.setPayloadLength(l);
        }
        else if (el.getLocalName().equals("TimeStamp")) {
          requestObject.setTimeStamp(el.getTextContent().trim());
        } else if (el.getLocalName().equals("SenderID")) {
          requestObject.setSenderID(el.getTextContent().trim());
        } else if (el.getLocalName().equals("ReceiverID")) {
          requestObject.setReceiverID(el.getTextContent().trim());
        } else if (el.getLocalName().equals("CORERuleVersion")) {
          requestObject.setCORERuleVersion(el
            .getTextContent().trim());
        } else if (el.getLocalName().equals("CheckSum")) {
          requestObject.setCheckSum(el.getTextContent().trim());
        }
        else if (!el.getLocalName().equals("Payload"))
        {
          // Each unrecognised element overwrites the error code, so the last one wins: elements
          // Foo then Bar leave "Bar" with the error flag set.
          requestObject.setErrorCode(el.getLocalName());
          requestObject.isError(true);
        }
      }
    }
    // All attachments are appended in iteration order into one buffer, so several parts become one
    // stream; with no attachments the content is an empty stream.
    Iterator attiter = this.mSOAP.getAttachments();
    
    BufferedFileOutputStream bfos = new BufferedFileOutputStream();
    while (attiter.hasNext())
    {
      AttachmentPart part = (AttachmentPart)attiter.next();
      // getRawContent hands back the part's bytes without converting them through a content
      // handler, so the stored content is exactly what was attached.
      InputStream is = part.getRawContent();
      int r = -1;
      byte[] by = new byte[4096];
      while ((r = is.read(by)) != -1) {
        bfos.write(by, 0, r);
      }
    }
    this.requestObject.setContent(new BufferedFileInputStream(bfos));
  }
  
  /**
   * Builds a SOAP 1.2 reply whose fields come from the context's CAQH map rather than from
   * requestObject, so the map must already hold the inbound values.
   */
  public BufferedFileInputStream createResponse(Object content)
    throws Exception
  {
    OMNamespace ns = soapfac.createOMNamespace(
      "http://www.w3.org/2003/05/soap-envelope", "soapenv");
    
    org.apache.axiom.soap.SOAPMessage msg = soapfac.createSOAPMessage();
    SOAPEnvelope env = soapfac.createSOAPEnvelope(ns);
    SOAPBody body = soapfac.createSOAPBody(env);
    
    OMElement bodyElem = soapfac.createOMElement(COREEnvelopeBatchResultsAckSubmissionResponse_QNAME);
    body.addChild(bodyElem);
    
    msg.setSOAPEnvelope(env);
    
    Map<String, String> caqhMap = this.mMessageContext.getCaqhMap();
    String payloadType = caqhMap.get("PayloadType");
    String payloadID = caqhMap.get("PayloadID");
    String processMode = caqhMap.get("ProcessingMode");
    String timeStamp = caqhMap.get("TimeStamp");
    String senderID = caqhMap.get("SenderID");
    String receiverID = caqhMap.get("ReceiverID");
    String coreRuleVersion = caqhMap.get("CORERuleVersion");
    
    String errorCode = caqhMap.get("ErrorCode");
    // A missing or empty error code is reported as "Success".
    if (StringUtils.isEmpty(errorCode)) {
      errorCode = "Success";
    }
    String errorMsg = caqhMap.get("ErrorMessage");
    
    // The map must contain PayloadType, or equals throws NullPointerException; an error envelope
    // keeps its own type in the reply.
    boolean error = payloadType.equals("CoreEnvelopeError");
    
    String protocol = this.mMessageContext.getProtocolName();
    RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);
    if (!error)
    {
      // For a non-error message the runtime extension for this protocol picks the next action
      // type, and its first entry replaces the echoed type; for example {"X","Y"} gives "X", and
      // an empty array keeps the incoming type.
      String[] payloadTypes = ext.getNextActionType(processMode, payloadType, this.mMessageContext, "NEXT", TracerFactory.getTracer());
      if (payloadTypes.length >= 1) {
        payloadType = payloadTypes[0];
      }
    }
    // Children use the response QName's namespace URI and prefix so that they serialise in the
    // same namespace as their parent element.
    OMNamespace batch = soapfac.createOMNamespace(
      COREEnvelopeBatchResultsAckSubmissionResponse_QNAME.getNamespaceURI(), 
      COREEnvelopeBatchResultsAckSubmissionResponse_QNAME.
      getPrefix());
    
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
    
    child = soapfac.createOMElement("ErrorCode", batch, body);
    child.setText(errorCode);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("ErrorMessage", batch, body);
    child.setText(errorMsg);
    bodyElem.addChild(child);
    
    // MTOM packaging is enabled, SwA is disabled and SOAP 1.2 is selected, so
    // getContentTypeForMTOM returns a multipart/related type that carries the boundary used when
    // serialising.
    OMOutputFormat oof = new OMOutputFormat();
    
    oof.setDoOptimize(true);
    
    oof.setDoingSWA(false);
    
    String action = "BatchResultsAckTransaction";
    String cType = "application/soap+xml";
    oof.setContentType(cType);
    oof.setSOAP11(false);
    cType = oof.getContentTypeForMTOM("application/soap+xml");
    BufferedFileOutputStream bfos = new BufferedFileOutputStream();
    // serializeAndConsume consumes the tree while writing it, so env cannot be serialised again
    // afterwards.
    env.serializeAndConsume(bfos, oof);
    // The transport content type must match the bytes just written; the action parameter is
    // appended, giving something like multipart/related; ...; action="BatchResultsAckTransaction".
    this.mMessageContext.getBusinessMsg()
      .getMessage()
      .setContentType(cType + "; action=\"" + action + "\"");
    
    BufferedFileInputStream bfis = new BufferedFileInputStream(
      bfos);
    return bfis;
  }
  
  public SOAPMessage getSOAPMessage()
  {
    return this.mSOAP;
  }
  
  public ICAQHSOAPRequestObject getRequestObject()
  {
    return this.requestObject;
  }
  
  /**
   * Adds a body to the envelope already prepared by the header step. PayloadLength is copied from
   * the map and not computed from content, so the map value must agree with the bytes hashed
   * below.
   */
  protected BufferedFileInputStream createOBRequest(org.apache.axiom.soap.SOAPMessage msg, Object content)
    throws Exception
  {
    SOAPEnvelope env = msg.getSOAPEnvelope();
    SOAPBody body = this.soapfac.createSOAPBody(env);
    OMElement bodyElem = this.soapfac.createOMElement(COREEnvelopeBatchResultsAckSubmission_QNAME);
    body.addChild(bodyElem);
    
    Map<String, String> caqhMap = this.mMessageContext.getCaqhMap();
    
    String payloadType = caqhMap.get("PayloadType");
    String payloadID = caqhMap.get("PayloadID");
    String payloadLen = caqhMap.get("PayloadLength");
    String processMode = caqhMap.get("ProcessingMode");
    String timeStamp = caqhMap.get("TimeStamp");
    String senderID = caqhMap.get("SenderID");
    String receiverID = caqhMap.get("ReceiverID");
    String coreRuleVersion = caqhMap.get("CORERuleVersion");
    String checkSum = null;
    
    OMNamespace batch = this.soapfac.createOMNamespace(
      COREEnvelopeBatchResultsAckSubmission_QNAME.getNamespaceURI(), 
      COREEnvelopeBatchResultsAckSubmission_QNAME.
      getPrefix());
    DataHandler dh = null;
    // Each supported content form updates one SHA-1 digest with the same bytes that go into the
    // DataHandler, so the checksum covers exactly the transmitted payload.
    MessageDigest md = MessageDigest.getInstance("SHA1");
    if ((content instanceof String))
    {
      String out = (String)content;
      // Text is encoded as UTF-8 before hashing, so the checksum is over those encoded bytes.
      byte[] b = out.getBytes("UTF-8");
      md.update(b);
      ByteArrayDataSource bds = new ByteArrayDataSource(b, "image/jpeg");
      dh = new DataHandler(bds);
    }
    else if ((content instanceof File))
    {
      // A File is read in 4096-byte chunks, and each chunk is hashed and buffered at the same
      // time, so the file is read only once.
      File f = (File)content;
      try
      {
        int r = -1;
        byte[] b = new byte[4096];
        BufferedFileOutputStream bos = new BufferedFileOutputStream();
        FileInputStream fis = new FileInputStream(f);
        while ((r = fis.read(b)) != -1)
        {
          md.update(b, 0, r);
          bos.write(b, 0, r);
        }
        fis.close();
        dh = new DataHandler(new BufferedFileInputStream(bos), 
          "image/jpeg");
      }
      catch (FileNotFoundException e) { throw e; }catch (IOException e) { throw e; }
    }
    else if ((content instanceof InputStream))
    {
      int r = -1;
      byte[] ch = new byte[4096];
      // The caller's stream is read to its end here, so it cannot be reused after this call.
      InputStream is = (InputStream)content;
      BufferedFileOutputStream bos = new BufferedFileOutputStream();
      try
      {
        while ((r = is.read(ch)) != -1)
        {
          md.update(ch, 0, r);
          bos.write(ch, 0, r);
        }
        dh = new DataHandler(new BufferedFileInputStream(bos), "image/jpeg");
      }
      catch (IOException e) { throw e; }
    }
    else if ((content instanceof byte[]))
    {
      md.update((byte[])content);
      dh = new DataHandler(new ByteArrayDataSource((byte[])content, "image/jpeg"));
    }
    // Any other content type, including null, leaves dh unset and the digest covers no bytes.
    byte[] digest = md.digest();
    StringBuffer sb = new StringBuffer();
    for (byte val : digest)
    {
      // val & 0xFF turns the signed byte into 0–255 before uppercase hex formatting, so -1 becomes
      // "FF" and 10 becomes "0A"; the 20-byte SHA-1 digest yields 40 characters.
      sb.append(String.format("%02X", val & 0xFF));
    }
    checkSum = sb.toString();
    // Elements are appended in a fixed order, with PayloadType first and CheckSum then Payload
    // last, matching the order the parse methods can read.
    OMElement child = this.soapfac.createOMElement("PayloadType", batch, body);
    child.setText(payloadType);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("ProcessingMode", batch, body);
    child.setText(processMode);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("PayloadID", batch, body);
    child.setText(payloadID);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("PayloadLength", batch, body);
    child.setText(payloadLen);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("TimeStamp", batch, body);
    child.setText(timeStamp);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("SenderID", batch, body);
    child.setText(senderID);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("ReceiverID", batch, body);
    child.setText(receiverID);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("CORERuleVersion", batch, body);
    child.setText(coreRuleVersion);
    bodyElem.addChild(child);
    
    child = this.soapfac.createOMElement("CheckSum", batch, body);
    child.setText(checkSum);
    bodyElem.addChild(child);
    
    // The true flag marks the text as optimisable binary, so with MTOM enabled the payload is
    // written as a separate MIME part referenced from the Payload element instead of as inline
    // base64.
    OMText binaryNode = this.soapfac.createOMText(dh, true);
    child = this.soapfac.createOMElement("Payload", batch, body);
    child.addChild(binaryNode);
    bodyElem.addChild(child);
    
    binaryNode.setOptimize(true);
    OMOutputFormat oof = new OMOutputFormat();
    
    oof.setDoOptimize(true);
    
    oof.setDoingSWA(false);
    
    String action = "BatchResultsAckTransaction";
    // The multipart/related value set here is then replaced by the MTOM content type computed from
    // the format options.
    String cType = "multipart/related";
    oof.setContentType(cType);
    oof.setSOAP11(false);
    cType = oof.getContentTypeForMTOM("application/soap+xml");
    
    BufferedFileOutputStream bfos = new BufferedFileOutputStream();
    env.serializeAndConsume(bfos, oof);
    this.mMessageContext.getBusinessMsg()
      .getMessage()
      .setContentType(cType + "; action=\"" + action + "\"");
    
    BufferedFileInputStream bfis = new BufferedFileInputStream(
      bfos);
    return bfis;
  }
  
  /**
   * Order matters: the header message is built from the context first, and its envelope receives
   * the body; the cast requires createOBSOAPHeader to return an Axiom SOAPMessage.
   */
  public BufferedFileInputStream createSOAPRequest(Object content)
    throws Exception
  {
    Object soap = null;
    soap = createOBSOAPHeader(this.mMessageContext);
    return createOBRequest((org.apache.axiom.soap.SOAPMessage)soap, content);
  }
  
  /**
   * Parses the reply with the same two-level walk as processSOAPMessage, but ErrorCode and
   * ErrorMessage are stored from their text without setting the error flag. Only unknown elements
   * mark an error, and attachments are not read here.
   */
  public void processSOAPResponse()
    throws Exception
  {
    Long l = null;
    Iterator bodyIter = this.mSOAP.getSOAPBody().getChildElements();
    while (bodyIter.hasNext())
    {
      Object bodyNode = bodyIter.next();
      if (!(bodyNode instanceof SOAPElement)) continue;
      SOAPElement CORE2Elem = (SOAPElement)bodyNode;
      Iterator core2Iter = CORE2Elem.getChildElements();
      while (core2Iter.hasNext())
      {
        Object childNode = core2Iter.next();
        if (!(childNode instanceof SOAPElement)) continue;
        SOAPElement el = (SOAPElement)childNode;
        if (el.getLocalName().equals("PayloadType")) {
          this.requestObject.setPayloadType(el.getTextContent()
            .trim());
        } else if (el.getLocalName().equals("ProcessingMode")) {
          this.requestObject.setProcessingMode(el
            .getTextContent().trim());
        } else if (el.getLocalName().equals("PayloadID")) {
          this.requestObject.setPayloadID(el.getTextContent().trim());
        } else if (el.getLocalName().equals("PayloadLength"))
        {
          // A non-numeric PayloadLength throws NumberFormatException here as well.
          l = Long.valueOf(el.getTextContent().trim());
          this.requestObject.setPayloadLength(l);
        }
        else if (el.getLocalName().equals("TimeStamp")) {
          this.requestObject.setTimeStamp(el.getTextContent().trim());
        } else if (el.getLocalName().equals("SenderID")) {
          this.requestObject.setSenderID(el.getTextContent().trim());
        } else if (el.getLocalName().equals("ReceiverID")) {
          this.requestObject.setReceiverID(el.getTextContent().trim());
        } else if (el.getLocalName().equals("CORERuleVersion")) {
          this.requestObject.setCORERuleVersion(el
            .getTextContent().trim());
        } else if (el.getLocalName().equals("CheckSum")) {
          this.requestObject.setCheckSum(el.getTextContent().trim());
        }
        else if (!el.getLocalName().equals("Payload"))
        {
          if (el.getLocalName().equals("ErrorCode")) {
            this.requestObject.setErrorCode(el
              .getTextContent().trim());
          } else if (el.getLocalName().equals("ErrorMessage")) {
            this.requestObject.setErrorMessage(el
              .getTextContent().trim());
          } else {
            // An unrecognised element name becomes the error code, and a later unknown element
            // replaces an earlier one.
            this.requestObject.setErrorCode(el.getLocalName());
            this.requestObject.isError(true);
          }
        }
      }
    }
    bodyIter = this.mSOAP.getSOAPBody().getChildElements();
    while (bodyIter.hasNext()) {
      bodyIter.next();
    }
  }
}
