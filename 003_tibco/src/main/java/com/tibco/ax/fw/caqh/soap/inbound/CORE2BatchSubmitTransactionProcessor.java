/*
 * Handles one batch submission exchange over SOAP 1.2, with the payload carried as an MTOM
 * attachment. On the inbound side, processSOAPMessage reads the child elements of each body
 * element into the shared requestObject and joins all attachment bytes into one buffered stream as
 * the request content. createResponse then builds the reply from the string values held in the
 * message context's caqh map. On the outbound side, createSOAPRequest gets a headed message from
 * createOBSOAPHeader and passes it to createOBRequest, which copies the payload, computes its
 * SHA-1 checksum and serialises the envelope. processSOAPResponse later parses the reply back into
 * requestObject and writes PayloadType and PayloadID into the caqh map; both builders also set the
 * business message's content type as a side effect.
 */
package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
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

/**
 * Uses mMessageContext, mSOAP, requestObject and soapfac from its superclass chain, so every
 * method here reads or writes that shared state rather than local copies.
 */
public class CORE2BatchSubmitTransactionProcessor extends CORE2AbstractSOAPProcessor {

    /**
     * Inbound constructor: keeps the received SOAP message so processSOAPMessage,
     * processSOAPResponse and getSOAPMessage can read it.
     */
    public CORE2BatchSubmitTransactionProcessor(MessageContext context, SOAPMessage msg){
        this.mMessageContext = context;
        this.mSOAP = msg;
    }

    /**
     * Sets only the context and leaves mSOAP as the superclass leaves it; createSOAPRequest, which
     * never reads mSOAP, works with this form.
     */
    public CORE2BatchSubmitTransactionProcessor(MessageContext context){
        this.mMessageContext = context;

    }

    @Override
    public void processSOAPMessage() throws Exception{

        // Walks each child of the body and skips text and other non-element nodes, so the casts
        // below cannot fail.
        Iterator bodyIter = mSOAP.getSOAPBody().getChildElements();
        while(bodyIter.hasNext()){
            Object bodyNode = bodyIter.next();
            if(!(bodyNode instanceof SOAPElement)) continue;
            SOAPElement CORE2Elem = (SOAPElement) bodyNode;

            Iterator core2Iter = CORE2Elem.getChildElements();

            while(core2Iter.hasNext()){

                Object childNode = core2Iter.next();
                if(!(childNode instanceof SOAPElement)) continue;
                SOAPElement el = (SOAPElement)childNode;

                // Matching is on local name only, so the sender's namespace prefix does not
                // matter; each value is trimmed, and a repeated element overwrites the earlier
                // value.
                if(el.getLocalName().equals("PayloadType")){
                    requestObject.setPayloadType(el.getTextContent().trim());
                }else if( el.getLocalName().equals("ProcessingMode")){
                    requestObject.setProcessingMode(el.getTextContent().trim());
                }else if( el.getLocalName().equals("PayloadID")){
                    requestObject.setPayloadID(el.getTextContent().trim());
                }else if( el.getLocalName().equals("PayloadLength")){
                    // Long.valueOf throws NumberFormatException on an empty or non-numeric length,
                    // and that exception leaves the method with the request only partly filled.
                    Long l =  Long.valueOf(el.getTextContent().trim());
                    requestObject.setPayloadLength(l);
                }else if( el.getLocalName().equals("TimeStamp")){
                    requestObject.setTimeStamp(el.getTextContent().trim());
                }else if( el.getLocalName().equals("SenderID")){
                    requestObject.setSenderID(el.getTextContent().trim());
                }else if( el.getLocalName().equals("ReceiverID")){
                    requestObject.setReceiverID(el.getTextContent().trim());
                }else if( el.getLocalName().equals("CORERuleVersion")){
                    requestObject.setCORERuleVersion(el.getTextContent().trim());
                }else if( el.getLocalName().equals("CheckSum")){
                    requestObject.setCheckSum(el.getTextContent().trim());
                 }else if (el.getLocalName().equals("Payload")){

                //dealt with attachments later
                }else{

                    // An unexpected element marks the request as an error, using the element's
                    // local name as the code; parsing goes on, so a later unknown element replaces
                    // the code.
                    requestObject.setErrorCode( el.getLocalName());
                    requestObject.isError(true);
                }
            }


        }

        // Attachments are appended in iterator order into one buffer, so the content is their
        // concatenation; with no attachments nothing is written to it.
        Iterator attiter = mSOAP.getAttachments();

        BufferedFileOutputStream bfos = new BufferedFileOutputStream();

        while(attiter.hasNext()){

            AttachmentPart part = (AttachmentPart)attiter.next();

            // getRawContent gives the undecoded bytes of each part, copied in 4096-byte chunks;
            // the part stream is not closed here.
            InputStream is = part.getRawContent();
            int r = -1;
            byte[] by = new byte[4096];
            while(   (  r = is.read(by) ) != -1){
                bfos.write(by,0,r);           
            }
        }
        // The content is set once, after every part has been written, so the input stream covers
        // the whole buffer.
        requestObject.setContent( new BufferedFileInputStream(bfos) );
      
    }

    @Override
    public BufferedFileInputStream createResponse(Object content) throws Exception {
        // Builds a fresh envelope in the SOAP 1.2 envelope namespace, whose body holds one batch
        // response element.
        OMNamespace ns =
                soapfac.createOMNamespace("http://www.w3.org/2003/05/soap-envelope", "soapenv");
        org.apache.axiom.soap.SOAPMessage msg = soapfac.createSOAPMessage();

        SOAPEnvelope env = soapfac.createSOAPEnvelope(ns);

        SOAPBody body = soapfac.createSOAPBody(env);

        OMElement bodyElem = soapfac.createOMElement(COREEnvelopeBatchSubmissionResponse_QNAME);

        body.addChild(bodyElem);
        msg.setSOAPEnvelope(env);

        // Every reply field comes from the caqh map, not from requestObject; a missing key leaves
        // that element's text null.
        Map<String,String> caqhMap = mMessageContext.getCaqhMap();

        String payloadType = caqhMap.get("PayloadType");
        String payloadID = caqhMap.get("PayloadID");
        String processMode = caqhMap.get("ProcessingMode");
        String timeStamp = caqhMap.get("TimeStamp");
        String senderID = caqhMap.get("SenderID");
        String receiverID = caqhMap.get("ReceiverID");
        String coreRuleVersion = caqhMap.get("CORERuleVersion");
        String errorCode = caqhMap.get("ErrorCode");

        // An absent or empty ErrorCode is reported as "Success".
        if(StringUtils.isEmpty(errorCode)){
            errorCode = "Success";
        }

        String errorMsg = caqhMap.get("ErrorMessage");
        String protocol = mMessageContext.getProtocolName();

        // The runtime extension is looked up by the context's protocol name and is used only on
        // the non-error path.
        RuntimeExtension ext = RuntimeExtension.sFetchExtension(protocol);

        // if there seems an error in the caqhMap,the payload type
        // stays  CoreEnvelopeError
        boolean error = payloadType.equals("CoreEnvelopeError");
        // On the non-error path the reply carries the next action's type rather than the received
        // one: if getNextActionType returns two entries, only the first is used, and an empty
        // array keeps the received type.
        if(!error){
            // get the next action portType , processMode
            String []payloadTypes =
                ext.getNextActionType(processMode, payloadType, mMessageContext, "NEXT", TracerFactory.getTracer());

            if(payloadTypes.length >= 1){
                // set it
                payloadType = payloadTypes[0];
            }        
        }

        // Children reuse the response element's namespace URI and prefix so they serialise in
        // their parent's namespace; the order of the addChild calls fixes the element order in the
        // reply.
        OMNamespace batch = soapfac.createOMNamespace(COREEnvelopeBatchSubmissionResponse_QNAME.getNamespaceURI(),
                                                      COREEnvelopeBatchSubmissionResponse_QNAME.getPrefix());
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

        // ErrorCode and ErrorMessage are written even on success; ErrorMessage may be null when
        // the map lacks it.
        child = soapfac.createOMElement("ErrorCode", batch, body);
        child.setText(errorCode);
        bodyElem.addChild(child);

        child = soapfac.createOMElement("ErrorMessage", batch, body);
        child.setText(errorMsg);
        bodyElem.addChild(child);

        // Axiom-specific, ye old mime flag
        OMOutputFormat oof = new OMOutputFormat();

        // Optimisation on and SwA off select MTOM packaging, and setSOAP11(false) selects SOAP
        // 1.2.
        oof.setDoOptimize(true);
        oof.setDoingSWA(false);

        String action = "BatchSubmitTransactionResponse";

        String cType = "application/soap+xml";
        oof.setContentType( cType );
        oof.setSOAP11(false);

        // getContentTypeForMTOM returns the multipart/related header value matching the serialised
        // output, naming the given type for the root part; it replaces the plain type set just
        // before.
        cType = oof.getContentTypeForMTOM("application/soap+xml");

        BufferedFileOutputStream bfos = new BufferedFileOutputStream();

        // serializeAndConsume writes the envelope once and consumes the tree, so env cannot be
        // serialised again afterwards.
        env.serializeAndConsume(bfos,oof);

        MessageData message = this.mMessageContext.getBusinessMsg().getMessage();

        // The action parameter is the transactions namespace, a slash and the action name; it goes
        // on the business message, while the returned stream holds only the serialised envelope.
        message.setContentType(cType+"; action=\""+"http://www.caqh.org/SOAP/WSDL/CORETransactions"+"/"+action+"\"");

        BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);

        return bfis;

    }

    @Override
    public SOAPMessage getSOAPMessage(){
        // Returns the message passed to the inbound constructor.
        return mSOAP;
    }

    @Override
    public ICAQHSOAPRequestObject getRequestObject() {
        // Returns the object filled by processSOAPMessage or processSOAPResponse.
        return requestObject;
    }

    /**
     * Adds the body and payload to the envelope of a message whose header is already built,
     * serialises it as MTOM and returns the bytes.
     */
    @Override
    protected BufferedFileInputStream createOBRequest(org.apache.axiom.soap.SOAPMessage msg, Object content) throws Exception {

       SOAPEnvelope env = msg.getSOAPEnvelope();

       // A new body is created on the existing envelope, after the header that createOBSOAPHeader
       // put there.
       SOAPBody body = soapfac.createSOAPBody(env);

       // this gives me the core2 Element in namespace
       OMElement bodyElem = soapfac.createOMElement
           (COREEnvelopeBatchSubmission_QNAME);
        
       // append child into body
       body.addChild(bodyElem);

       // Header values come from the caqh map as strings; PayloadLength is copied as given and not
       // compared with the payload bytes.
       Map<String,String> caqhMap =  mMessageContext.getCaqhMap();

       String payloadType = caqhMap.get("PayloadType");
       String payloadID = caqhMap.get("PayloadID");
       String payloadLen = caqhMap.get("PayloadLength");
       String processMode = caqhMap.get("ProcessingMode");
       String timeStamp=caqhMap.get("TimeStamp");
       String senderID =caqhMap.get("SenderID");
       String receiverID = caqhMap.get("ReceiverID");
       String coreRuleVersion = caqhMap.get("CORERuleVersion");
       String checkSum = null;

       OMNamespace batch =  soapfac.createOMNamespace(COREEnvelopeBatchSubmission_QNAME.getNamespaceURI(),
                                                      COREEnvelopeBatchSubmission_QNAME.getPrefix());
        DataHandler dh = null;

       // The digest is fed exactly the bytes put into the data handler, so CheckSum matches the
       // Payload part; content of any other type, or null, leaves dh null and digests zero bytes.
       MessageDigest md = MessageDigest.getInstance("SHA1");

       if(content instanceof String){

           String out = (String)content;
           // A String is encoded as UTF-8 first, so the checksum covers the encoded bytes, not the
           // characters.
           byte[] b = out.getBytes("UTF-8");
           md.update(b);
           // The data handler gets a fixed MIME type whatever the content is.
           dh = new DataHandler(new ByteArrayDataSource(b,"image/jpeg"));
       }else if(content instanceof File){
            // set the file
           File f = (File) content;
           try{
               int r = -1;

               byte[] b = new byte[4096];

               BufferedFileOutputStream bos = new BufferedFileOutputStream();
               // The file is copied into a buffer, not referenced, and the finally block closes it
               // even if a read fails.
               FileInputStream fis = new FileInputStream(f);
               try{
                   while( (r=fis.read(b)) != -1){

                       md.update(b,0,r);                
                       bos.write(b,0,r);
                   }
               }finally{
                   fis.close();
               }
               dh = new DataHandler(new BufferedFileInputStream(bos), "image/jpeg");
               
           } catch (FileNotFoundException e) {
               throw e;

           } catch (IOException e) {
               throw e;
           }
       }else if(content instanceof InputStream){

           int r = -1;
           byte[] ch = new byte[4096];
           // The caller's stream is read to its end but not closed here; the caller keeps
           // ownership of it.
           InputStream is = (InputStream)content;
           BufferedFileOutputStream bos = new BufferedFileOutputStream();
           try {
               while( (r=is.read(ch) )!= -1){
                   md.update(ch,0,r);
                   bos.write(ch,0,r);
               }
               dh = new DataHandler(new BufferedFileInputStream(bos),"image/jpeg");
           } catch (IOException e) {
               throw e;
           }
       }else if( content instanceof byte[]) {

           // A byte array is hashed and wrapped as it stands.
           md.update( (byte[]) content);
           dh = new DataHandler(new ByteArrayDataSource((byte[])content,"image/jpeg"));

       }

       // Each digest byte becomes two upper-case hex digits, so a SHA-1 checksum is 40 characters:
       // byte 0x0A gives "A", padded to "0A".
       byte[] digest = md.digest();
       StringBuffer sb = new StringBuffer();
       for(byte val : digest){
           // Masking with 0xFF removes sign extension: byte -1 becomes 255, giving "FF" rather
           // than "FFFFFFFF".
           String hex = Integer.toHexString(val & 0xFF).toUpperCase();
           // keep two hex digits per byte
           if(hex.length() == 1){
               sb.append('0');
           }
           sb.append(hex);
       }

       checkSum = sb.toString();

      // Elements are written in a fixed order, with CheckSum after CORERuleVersion and Payload
      // last.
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
      child.setText(payloadLen);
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

      child = soapfac.createOMElement("CheckSum", batch, body);
      child.setText(checkSum);
      bodyElem.addChild(child);


      // Passing true marks the text as optimisable binary, so with MTOM it is written as a
      // separate MIME part referenced from Payload instead of inline base64.
      OMText binaryNode = soapfac.createOMText(dh,true);
      
       child =  soapfac.createOMElement("Payload", batch, body);
       child.addChild(binaryNode);
       bodyElem.addChild(child);


      // NB : this is very, very important for MTOM to work.
      binaryNode.setOptimize(true);

      // Axiom-specific, ye old mime flag

      OMOutputFormat oof = new OMOutputFormat();
        
      oof.setDoOptimize(true);
      oof.setDoingSWA(false);

      String action ="BatchSubmitTransaction";

      // Unlike createResponse, the format's content type here is multipart/related, though the
      // header built below still names application/soap+xml for the root part.
      String cType = "multipart/related";
      oof.setContentType( cType );
      oof.setSOAP11(false);

      cType = oof.getContentTypeForMTOM("application/soap+xml");

      BufferedFileOutputStream bfos = new BufferedFileOutputStream();

      // After serialising, the business message type is set with the bare action name, without the
      // namespace prefix used in createResponse.
      env.serializeAndConsume(bfos,oof);

      // set the content-type; action
      this.mMessageContext.getBusinessMsg().getMessage().setContentType(cType+"; action=\""+action+"\"");

      BufferedFileInputStream bfis = new BufferedFileInputStream(bfos);

      return bfis;
    }

    @Override
    public BufferedFileInputStream createSOAPRequest(Object content) throws Exception {

        // createOBRequest adds its body to the envelope of this same message, so the header and
        // payload end up in one document.
        org.apache.axiom.soap.SOAPMessage soapmsg =  createOBSOAPHeader(mMessageContext);
        return createOBRequest(soapmsg,content);
    }

    @Override
    public void processSOAPResponse() throws Exception {


        // Values written into this map, PayloadType and PayloadID only, are visible to later steps
        // that share this context.
        Map<String,String> caqhmap = mMessageContext.getCaqhMap();


          Iterator bodyIter = mSOAP.getSOAPBody().getChildElements();
        while(bodyIter.hasNext()){
            Object bodyNode = bodyIter.next();
            if(!(bodyNode instanceof SOAPElement)) continue;
            SOAPElement CORE2Elem = (SOAPElement) bodyNode;

        }


        // The body is walked again from the start.
        bodyIter = mSOAP.getSOAPBody().getChildElements();
        while(bodyIter.hasNext()){
            Object bodyNode = bodyIter.next();
            if(!(bodyNode instanceof SOAPElement)) continue;
            SOAPElement CORE2Elem = (SOAPElement) bodyNode;

            Iterator core2Iter = CORE2Elem.getChildElements();

            while(core2Iter.hasNext()){

                Object childNode = core2Iter.next();
                if(!(childNode instanceof SOAPElement)) continue;
                SOAPElement el = (SOAPElement)childNode;

                // Parses like processSOAPMessage, but also reads ErrorCode and ErrorMessage as
                // text and copies PayloadType and PayloadID into the map.
                if(el.getLocalName().equals("PayloadType")){
                    requestObject.setPayloadType(el.getTextContent().trim());
                    caqhmap.put("PayloadType",requestObject.getPayloadType());
                }else if( el.getLocalName().equals("ProcessingMode")){
                    requestObject.setProcessingMode(el.getTextContent().trim());
                }else if( el.getLocalName().equals("PayloadID")){
                    requestObject.setPayloadID(el.getTextContent().trim());
                    caqhmap.put("PayloadID",requestObject.getPayloadID());
                }else if( el.getLocalName().equals("PayloadLength")){
                    Long l =  Long.valueOf(el.getTextContent().trim());
                    requestObject.setPayloadLength(l);
                }else if( el.getLocalName().equals("TimeStamp")){
                    requestObject.setTimeStamp(el.getTextContent().trim());
                }else if( el.getLocalName().equals("SenderID")){
                    requestObject.setSenderID(el.getTextContent().trim());
                }else if( el.getLocalName().equals("ReceiverID")){
                    requestObject.setReceiverID(el.getTextContent().trim());
                }else if( el.getLocalName().equals("CORERuleVersion")){
                    requestObject.setCORERuleVersion(el.getTextContent().trim());
                }else if( el.getLocalName().equals("CheckSum")){
                    requestObject.setCheckSum(el.getTextContent().trim());
                 }else if (el.getLocalName().equals("Payload")){

                // payload element is skipped
                }else if( el.getLocalName().equals("ErrorCode")){
                    // A received ErrorCode sets the code without setting the error flag; only an
                    // unknown element sets the flag.
                    requestObject.setErrorCode( el.getTextContent().trim());

                }else if( el.getLocalName().equals("ErrorMessage")){
                    requestObject.setErrorMessage( el.getTextContent().trim());
                }else{
                    //error element
                    requestObject.setErrorCode( el.getLocalName());
                    // An unknown element's local name overwrites any ErrorCode read earlier, and
                    // the flag stays set for the rest of the parse.
                    requestObject.isError(true);
                }
            }


        }

    }
}
