/*
 * Parses a CORE real-time SOAP envelope into the inherited request object, and builds outgoing
 * real-time SOAP 1.2 envelopes as buffered streams. Inbound requests and responses are read by
 * walking the body's element children and then each child's elements, matching CORE field names.
 * Outbound envelopes take their header values from the message context's CAQH map rather than from
 * the parsed request object, and they take the payload from a caller-supplied object converted to
 * text. Both builders also stamp a content type with a SOAP action on the context's business
 * message, so serialization and that side effect happen together.
 */
package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;
import com.tibco.ax.fw.util.TracerFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPElement;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;

public class CORE2RealTimeSOAPProcessor extends CORE2AbstractSOAPProcessor
{
  
  /**
   * Sets mSOAP and then calls init(), so init runs with the message already in place;
   * processSOAPMessage, processSOAPResponse and getSOAPMessage read mSOAP, which only this
   * constructor sets here.
   */
  public CORE2RealTimeSOAPProcessor(MessageContext ctxt, SOAPMessage msg)
  {
    mMessageContext = ctxt;
    mSOAP = msg;
    init();
  }
  
  /**
   * Sets only the context, suited to building outbound messages with createSOAPRequest or
   * createResponse; mSOAP is not assigned here.
   */
  public CORE2RealTimeSOAPProcessor(MessageContext ctxt)
  {
    mMessageContext = ctxt;
  }
  
  public void processSOAPMessage()
    throws SOAPException
  {
    // The CORE envelope is expected one level under the body, so each body element is treated as
    // an envelope and only its direct children are read as fields.
    Iterator bodyIter = mSOAP.getSOAPBody().getChildElements();
    while(bodyIter.hasNext())
    {
      Object o = bodyIter.next();
      if(o instanceof SOAPElement)
      {
        SOAPElement CORE2Elem = (SOAPElement)o;
        Iterator core2Iter = CORE2Elem.getChildElements();
        while(core2Iter.hasNext())
        {
          o = core2Iter.next();
          if(o instanceof SOAPElement)
          {
            SOAPElement el = (SOAPElement)o;
            // Header fields are trimmed of surrounding whitespace; a repeated field simply
            // overwrites the earlier value.
            if(el.getLocalName().equals("PayloadType"))
            {
              requestObject.setPayloadType(el.getTextContent().trim());
            } else if(el.getLocalName().equals("ProcessingMode"))
            {
              requestObject.setProcessingMode(el.getTextContent().trim());
            } else if(el.getLocalName().equals("PayloadID"))
            {
              requestObject.setPayloadID(el.getTextContent().trim());
            } else if(el.getLocalName().equals("TimeStamp"))
            {
              requestObject.setTimeStamp(el.getTextContent().trim());
            } else if(el.getLocalName().equals("SenderID"))
            {
              requestObject.setSenderID(el.getTextContent().trim());
            } else if(el.getLocalName().equals("ReceiverID"))
            {
              requestObject.setReceiverID(el.getTextContent().trim());
            } else if(el.getLocalName().equals("CORERuleVersion"))
            {
              requestObject.setCORERuleVersion(el.getTextContent().trim());
            } else if(el.getLocalName().equals("Payload"))
            {
              // Payload text is kept untrimmed and buffered as UTF-8 bytes; if anything here
              // throws, the exception is dropped, the content keeps any earlier value and parsing
              // continues with the next element.
              try
              {
                BufferedFileOutputStream bfos = new BufferedFileOutputStream();
                
                String content = el.getTextContent();
                
                bfos.write(content.getBytes("UTF-8"));
                requestObject.setContent(new BufferedFileInputStream(bfos));
              } catch(Exception e)
              {
              }
            } else
            {
              // Any unrecognised element, including ErrorCode or ErrorMessage, flags the request
              // as an error and records its local name as the error code; with several unknown
              // elements the last one's name wins.
              requestObject.setErrorCode(el.getLocalName());
              requestObject.isError(true);
            }
          }
        }
        
      }
      
    }
    
  }
  
  /**
   * Builds a SOAP 1.2 real-time response: field values come from the context's CAQH map, the
   * payload from content, and the result is serialized into a buffered stream that the caller
   * reads back.
   */
  public BufferedFileInputStream createResponse(Object content)
    throws Exception
  {
    OMNamespace ns = soapfac.createOMNamespace(
      "http://www.w3.org/2003/05/soap-envelope",
      "soapenv");
    org.apache.axiom.soap.SOAPMessage msg = soapfac.createSOAPMessage();
    SOAPEnvelope env = soapfac.createSOAPEnvelope(ns);
    SOAPBody body = soapfac.createSOAPBody(env);
    OMElement bodyElem = soapfac.createOMElement(COREEnvelopeRealTimeResponse_QNAME);
    body.addChild(bodyElem);
    msg.setSOAPEnvelope(env);
    
    // Map lookups return null for absent keys, and those nulls are passed straight to setText for
    // the matching element.
    Map<String, String> caqhMap = mMessageContext.getCaqhMap();
    String payloadType = caqhMap.get("PayloadType");
    String payloadID = caqhMap.get("PayloadID");
    String processMode = caqhMap.get("ProcessingMode");
    String timeStamp = caqhMap.get("TimeStamp");
    String senderID = caqhMap.get("SenderID");
    String receiverID = caqhMap.get("ReceiverID");
    String coreRuleVersion = caqhMap.get("CORERuleVersion");
    
    
    String errorCode = caqhMap.get("ErrorCode");
    String errorMsg = caqhMap.get("ErrorMessage");
    String protocol = mMessageContext.getProtocolName();
    // The response advertises the next action type instead of echoing the request's type; when the
    // extension returns an empty array the original PayloadType from the map is kept.
    RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);
    // the response payload type is the next action type for this processing mode
    String[] payloadTypes = ext.getNextActionType(processMode, payloadType, mMessageContext, TracerFactory.getTracer());
    if(payloadTypes.length>=1){
      payloadType = payloadTypes[0];
    }
    
    OMNamespace real = soapfac.createOMNamespace(
      COREEnvelopeRealTimeResponse_QNAME.getNamespaceURI(),
      COREEnvelopeRealTimeResponse_QNAME.getPrefix());
    
    // Children are appended in a fixed order (the seven header fields, then Payload, ErrorCode,
    // ErrorMessage), which sets the element order in the serialized envelope.
    OMElement child = soapfac.createOMElement("PayloadType", real, body);
    child.setText(payloadType);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("ProcessingMode", real, body);
    child.setText(processMode);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("PayloadID", real, body);
    child.setText(payloadID);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("TimeStamp", real, body);
    child.setText(timeStamp);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("SenderID", real, body);
    child.setText(senderID);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("ReceiverID", real, body);
    child.setText(receiverID);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("CORERuleVersion", real, body);
    child.setText(coreRuleVersion);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("Payload", real, body);
    String out = null;
    // A null content, or any type other than String, File, InputStream or byte[], leaves out null
    // for the Payload text.
    if(content != null)
    {
      if(content instanceof String)
      {
        out = (String)content;
      } else if(content instanceof File)
      {
        File f = (File)content;
        StringBuilder sb = new StringBuilder();
        FileReader fdr = null;
        try
        {
          // A File is read as characters with FileReader's default charset in 4096-char chunks;
          // open or read failures are rethrown and the reader is closed in every case.
          fdr = new FileReader(f);
          int r = -1;
          char ch[] = new char[4096];
          while((r = fdr.read(ch)) != -1)
          {
            sb.append(ch, 0, r);
          }
          out = sb.toString();
        } catch(FileNotFoundException e)
        {
          throw e;
        } catch(IOException e)
        {
          throw e;
        } finally
        {
          if(fdr != null)
          {
            fdr.close();
          }
        }
      } else if(content instanceof InputStream)
      {
        StringBuilder sb = new StringBuilder();
        int r = -1;
        byte ch[] = new byte[4096];
        // An InputStream is collected as raw bytes and decoded as UTF-8 only after reading ends;
        // an IOException stops the read silently and keeps the bytes gathered so far, and the
        // stream is not closed here.
        InputStream is = (InputStream)content;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try
        {
          while((r = is.read(ch)) != -1)
          {
            baos.write(ch, 0, r);
          }
        } catch(IOException e)
        {
        }
        out = baos.toString("UTF-8");
      } else if(content instanceof byte[])
      {
        // Byte arrays are decoded as UTF-8, matching the charset declared in the content type
        // below.
        out = new String((byte[])content, "UTF-8");
      }
    }
    child.setText(out);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("ErrorCode", real, body);
    child.setText(errorCode);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("ErrorMessage", real, body);
    child.setText(errorMsg);
    bodyElem.addChild(child);
    
    // Optimization (MTOM) and SOAP-with-attachments are turned off and SOAP 1.2 is selected, so
    // the envelope is written as a single plain XML document.
    OMOutputFormat oof = new OMOutputFormat();
    oof.setDoOptimize(false);
    oof.setDoingSWA(false);
    String action = "RealTimeTransactionResponse";
    String cType = "application/soap+xml; charset=UTF-8";
    oof.setContentType(cType);
    oof.setSOAP11(false);
    
    // The business message's content type is built from the format's reported type, not from the
    // literal above.
    cType = oof.getContentType();
    BufferedFileOutputStream bos = new BufferedFileOutputStream();
    env.serializeAndConsume(bos, oof);
    MessageData message = mMessageContext.getBusinessMsg().getMessage();
    // The action parameter is the CORE transactions WSDL namespace plus
    // "/RealTimeTransactionResponse", appended in quotes after the content type.
    message.setContentType(cType + "; action=\"" + "http://www.caqh.org/SOAP/WSDL/CORETransactions" + "/"
      + action + "\"");
    
    // The stream written by serializeAndConsume is wrapped so the caller reads back the serialized
    // envelope.
    BufferedFileInputStream bfis = new BufferedFileInputStream(bos);
    return bfis;
  }
  
  /**
   * Returns the message given to the two-argument constructor.
   */
  public SOAPMessage getSOAPMessage()
  {
    return mSOAP;
  }

  /**
   * Always true; this processor handles only the real-time mode.
   */
  public boolean isRealTimeRequest()
  {
    return true;
  }
  
  /**
   * Returns the object that processSOAPMessage or processSOAPResponse filled in.
   */
  public ICAQHSOAPRequestObject getRequestObject()
  {
    return requestObject;
  }
  
  /**
   * Adds a new body holding a real-time request element to the envelope of soapmsg, which must
   * already carry its header, then serializes the whole envelope; unlike createResponse it writes
   * no ErrorCode or ErrorMessage and keeps the PayloadType from the map unchanged.
   */
  protected BufferedFileInputStream createOBRequest(org.apache.axiom.soap.SOAPMessage soapmsg, Object content)
    throws Exception
  {
    
    SOAPEnvelope env = soapmsg.getSOAPEnvelope();
    
    SOAPBody body = soapfac.createSOAPBody(env);
    OMElement bodyElem = soapfac.createOMElement(COREEnvelopeRealTimeRequest_QNAME);
    body.addChild(bodyElem);
    
    Map<String, String> caqhMap = mMessageContext.getCaqhMap();
    String payloadType = caqhMap.get("PayloadType");
    String payloadID = caqhMap.get("PayloadID");
    String processMode = caqhMap.get("ProcessingMode");
    String timeStamp = caqhMap.get("TimeStamp");
    String senderID = caqhMap.get("SenderID");
    String receiverID = caqhMap.get("ReceiverID");
    String coreRuleVersion = caqhMap.get("CORERuleVersion");
    
    OMNamespace real = soapfac.createOMNamespace(
      COREEnvelopeRealTimeRequest_QNAME.getNamespaceURI(),
      COREEnvelopeRealTimeRequest_QNAME.getPrefix());
    
    OMElement child = soapfac.createOMElement("PayloadType", real, body);
    child.setText(payloadType);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("ProcessingMode", real, body);
    child.setText(processMode);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("PayloadID", real, body);
    child.setText(payloadID);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("TimeStamp", real, body);
    child.setText(timeStamp);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("SenderID", real, body);
    child.setText(senderID);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("ReceiverID", real, body);
    child.setText(receiverID);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("CORERuleVersion", real, body);
    child.setText(coreRuleVersion);
    bodyElem.addChild(child);
    
    child = soapfac.createOMElement("Payload", real, body);
    String out = null;
    // Content is converted to text the same way as in createResponse, and a null content also
    // gives a null Payload text through the failed instanceof checks.
    if(content instanceof String)
    {
      out = (String)content;
    } else if(content instanceof File)
    {
      File f = (File)content;
      StringBuilder sb = new StringBuilder();
      FileReader fdr = null;
      try
      {
        fdr = new FileReader(f);
        int r = -1;
        char ch[] = new char[4096];
        while((r = fdr.read(ch)) != -1)
        {
          sb.append(ch, 0, r);
        }
        out = sb.toString();
      } catch(FileNotFoundException e)
      {
        throw e;
      } catch(IOException e)
      {
        throw e;
      } finally
      {
        if(fdr != null)
        {
          fdr.close();
        }
      }
    } else if(content instanceof InputStream)
    {
      StringBuilder sb = new StringBuilder();
      int r = -1;
      byte ch[] = new byte[4096];
      InputStream is = (InputStream)content;
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try
      {
        while((r = is.read(ch)) != -1)
        {
          baos.write(ch, 0, r);
        }
      } catch(IOException e)
      {
      }
      out = baos.toString("UTF-8");
    } else if(content instanceof byte[])
    {
      out = new String((byte[])content, "UTF-8");
    }
    child.setText(out);
    bodyElem.addChild(child);
    
    OMOutputFormat oof = new OMOutputFormat();
    oof.setDoOptimize(false);
    oof.setDoingSWA(false);
    String action = "RealTimeTransaction";
    String cType = "application/soap+xml; charset=UTF-8";
    oof.setContentType(cType);
    oof.setSOAP11(false);
    BufferedFileOutputStream bos = new BufferedFileOutputStream();
    env.serializeAndConsume(bos, oof);
    
    // Here the action is the bare "RealTimeTransaction" without a namespace prefix, and the
    // literal cType is used rather than the format's reported type.
    mMessageContext.getBusinessMsg().getMessage().setContentType(
      cType + "; action=\"" + action + "\"");
    BufferedFileInputStream bfis = new BufferedFileInputStream(bos);
    return bfis;
    
  }
  
  /**
   * The header must be built first because createOBRequest only adds the body to that message's
   * existing envelope.
   */
  public BufferedFileInputStream createSOAPRequest(Object content)
    throws Exception
  {
    org.apache.axiom.soap.SOAPMessage soapmsg = createOBSOAPHeader(mMessageContext);
    return createOBRequest(soapmsg, content);
    
  }
  
  /**
   * Non-element nodes are skipped at both levels.
   * Unlike processSOAPMessage, this accepts ErrorCode and ErrorMessage.
   */
  public void processSOAPResponse()
    throws SOAPException
  {
    // Reads mSOAP, so this needs the processor built with a SOAPMessage.
    Iterator bodyIter = mSOAP.getSOAPBody().getChildElements();
    
    while(bodyIter.hasNext())
    {
      Object o = bodyIter.next();
      if(!(o instanceof SOAPElement))
      {
        continue;
      }
      SOAPElement CORE2Elem = (SOAPElement)o;
      Iterator core2Iter = CORE2Elem.getChildElements();
      while(core2Iter.hasNext())
      {
        
        o = core2Iter.next();
        if(!(o instanceof SOAPElement))
        {
          continue;
        }
        SOAPElement el = (SOAPElement)o;
        if(el.getLocalName().equals("PayloadType"))
        {
          requestObject.setPayloadType(el.getTextContent().trim());
        } else if(el.getLocalName().equals("ProcessingMode"))
        {
          requestObject.setProcessingMode(el.getTextContent().trim());
        } else if(el.getLocalName().equals("PayloadID"))
        {
          requestObject.setPayloadID(el.getTextContent().trim());
        } else if(el.getLocalName().equals("TimeStamp"))
        {
          requestObject.setTimeStamp(el.getTextContent().trim());
        } else if(el.getLocalName().equals("SenderID"))
        {
          requestObject.setSenderID(el.getTextContent().trim());
        } else if(el.getLocalName().equals("ReceiverID"))
        {
          requestObject.setReceiverID(el.getTextContent().trim());
        } else if(el.getLocalName().equals("CORERuleVersion"))
        {
          requestObject.setCORERuleVersion(el.getTextContent().trim());
        } else if(el.getLocalName().equals("Payload"))
        {
          try
          {
            BufferedFileOutputStream bfos = new BufferedFileOutputStream();
            
            String content = el.getTextContent();
            
            bfos.write(content.getBytes("UTF-8"));
            requestObject.setContent(new BufferedFileInputStream(bfos));
          } catch(Exception e)
          {
          }
        } else if(el.getLocalName().equals("ErrorCode"))
        {
          // A received ErrorCode is stored as given and does not by itself flag the request as an
          // error.
          requestObject.setErrorCode(el.getTextContent().trim());
        } else if(el.getLocalName().equals("ErrorMessage"))
        {
          requestObject.setErrorMessage(el.getTextContent().trim());
        } else
        {
          // Only unrecognised element names flag an error, with the element's local name stored as
          // the error code.
          requestObject.setErrorCode(el.getLocalName());
          requestObject.isError(true);
        }
      }
    }
  }
  
}
