/*
 * Sends business messages as SOAP-over-JMS byte messages and resends them later from serialized
 * data. sendMsg has convertToSoap turn the request's data map into a SOAP envelope, and
 * convertToSoap uses map2Node to walk the message's schema element. sendMsg then sets JMS headers
 * and SOAPJMS_ properties from the SOAPJMSRequestMsgData and sends on a queue or topic chosen by
 * the inherited QOS. It returns a serialized JMSSerializableMsg. resendMsg decodes those bytes,
 * adds resend details to the data map, rebuilds a request and calls sendMsg again.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.fw.cfg.opns.IPrivProcMessageInfo;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.soap.ISOAPJMSProperties;
import com.tibco.ax.fw.soap.SOAP;
import com.tibco.ax.fw.soap.SOAPFactory;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.aemeta.ComplexElemData;
import com.tibco.net.mime.Base64Codec;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.data.primitive.XmlTypedValue;
import com.tibco.xml.data.primitive.values.XsBase64Binary;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiSerializer;
import com.tibco.xml.datamodel.nodes.Document;
import com.tibco.xml.schema.SmElement;
import com.tibco.xml.schema.SmModelGroup;
import com.tibco.xml.schema.SmParticle;
import com.tibco.xml.schema.SmParticleTerm;
import com.tibco.xml.schema.SmSchema;
import com.tibco.xml.schema.SmType;
import com.tibco.xml.schema.flavor.XSDL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

import org.apache.commons.lang.StringUtils;

/**
 * Communicator to put messages on JMS topics or queues using SOAP headers. 
 *
 */
public class SOAPJMSBoCommunicator extends JMSBoCommunicator implements ISOAPJMSProperties {
	
	/**
	 * The QOS level is later read in sendMsg to decide whether destination names resolve as queues
	 * or as topics.
	 */
	protected SOAPJMSBoCommunicator(int mQOS) {
		super(mQOS);
	}

    /**
     * Send a message to a topic or queue.
     * 
     * @param ds The requset message to send. Properties of the message will be added and it will then be transformed
     * into a JMS BytesMessage and sent.
     * @param destinationName The JNDI name of the destination
     * @return the serialized resend data, or null if it could not be serialized
     * @throws RuntimeTransportException
     */
	@Override
	protected Object sendMsg(RequestMsgData ds, ComplexElemData msgMetaData, String destinationName, BoInterceptor interceptor, BCTrace trace) throws RuntimeTransportException {
        // Callers must pass a SOAPJMSRequestMsgData; any other RequestMsgData subtype fails this
        // cast before a session is opened.
        SOAPJMSRequestMsgData dataSource = (SOAPJMSRequestMsgData)ds;
        
        JMSSerializableMsg resendData = null;
        
        HashMap data = dataSource.getData();
        
        int deliveryMode = dataSource.getDeliveryMode();

        BytesMessage message = null;
        Session session = null;
        
        byte[] bytes;
        
        try {
            session = createSession();
            
            message = session.createBytesMessage();

            // The original message text is not sent; it is only stored in the resend snapshot
            // built after sending.
            String origMsg = (String) data.get("originalMessage");

            // The payload is built before any header is set, so a schema or SOAP error aborts the
            // send before a producer is created.
            message.writeBytes(convertToSoap(dataSource));
            
            boolean isQueue;
            message.setJMSDeliveryMode(deliveryMode);
            message.setJMSType(dataSource.getProtocolName());

            //If we have smart id set it on the message
            IDecision decision = dataSource.getSIDData();

            String smartID = null;
            if (decision != null){
            	smartID = decision.getSmartID();
				
				// An empty smart ID is not written as a message property.
				if (!"".equals(smartID))
					message.setStringProperty("smartID", smartID);
            }

            String opID = dataSource.getOperationID();
            
            if (opID != null)
            	message.setStringProperty("operationID", opID);

            MessageProducer producer = null;
            // Both certified QOS levels use queues and every other level uses topics. The same
            // choice drives the reply-to lookup, the send destination and the Queue or Topic cast
            // in the debug output below.
            isQueue = (mQOS == BO_COMM_QOS_CERTIFIED || mQOS == BO_COMM_QOS_CERTIFIED_QUEUE);

            String correlationID = dataSource.getCorrelationID();
            message.setJMSCorrelationID(correlationID);
            message.setJMSExpiration(dataSource.getTimeToLive());
            message.setJMSPriority(dataSource.getPriority());
            message.setJMSDeliveryMode(dataSource.getDeliveryMode());
            message.setJMSReplyTo(resolveDestination(dataSource.getReplyToName(), session, isQueue, true, trace));

            message.setStringProperty("SOAPJMS_requestIRI", dataSource.getRequestIRI());
            
            message.setStringProperty("SOAPJMS_bindingVersion", dataSource.getBindingVersion());
            URI sa = dataSource.getSoapAction();
            // With no SOAP action on the request, both action properties fall back to the
            // operation ID, so receivers reading either property name see the same value.
            if (sa != null) {
                message.setStringProperty("SOAPJMS_soapAction", sa.toASCIIString());   
                message.setStringProperty("SoapAction", sa.toASCIIString());
            } else {
                // Default to the operation id
                String opid = dataSource.getOperationID();
                message.setStringProperty("SOAPJMS_soapAction", opid);   
                message.setStringProperty("SoapAction", opid);
            }
            
            message.setStringProperty("SOAPJMS_targetService", dataSource.getTargetService());

            message.setStringProperty("SOAPJMS_contentType", dataSource.getSoapContentType());
            
            message.setStringProperty("SOAPJMS_soapMEP", dataSource.getSoapMEP());

            Destination dest = resolveDestination(destinationName, session, isQueue, true, trace);
            producer = session.createProducer(dest);

            // For a time to live of 30 the producer receives 30000 milliseconds.
            try {
            	// the message info gives the time to live in seconds, the producer takes milliseconds
            	producer.send(message, dataSource.getDeliveryMode(), dataSource.getPriority(), dataSource.getTimeToLive() * 1000L);
			} catch (Throwable t) {
				// Any failure from send, including runtime errors, is rethrown together with the
				// built message wrapped as a raw JMS message.
				throw new BoRawTransportException("Error sending JMS message", t, new JMSBoCommunicator.BoJmsRawMessage(message));

			}
            
            if (trace.isDebug()){
                if (isQueue) {
                    trace.debug("Sent JMS message to back office via queue '" + ((Queue)dest).getQueueName() + "'");
                } 
                else {
                    trace.debug("Sent JMS message to back office via topic '" + ((Topic)dest).getTopicName() + "'");
                }
            }
            
            // The session is closed before the resend data is serialized; the finally block also
            // closes it when an exception skips this line.
            session.close();
            
            // The snapshot holds the data map and the header values needed to rebuild the request.
            // resendMsg reads the protocol name back from it as the JMS type to find the message
            // info.
            resendData = new JMSSerializableMsg(data,correlationID,dataSource.getProtocolName(),deliveryMode,smartID,opID,origMsg);

            bytes = null;
            try{
               // A serialization failure is only logged, so the send still completes and null is
               // returned instead of resend bytes.
               bytes = RuntimeUtils.sGetBytesFromObject(resendData);
            }
            catch(IOException e) {
                trace.error(e);
            }            
        }
        catch (JMSException ex) {
            // JMS errors from session, message or destination setup become BoTransportException;
            // the finally block still runs.
            throw new BoTransportException("Error sending JMS message", ex);
        }
        finally {
            if (session != null) {
                try {
                    session.close();
                } catch (JMSException e) {
                    trace.error(e);
                }
            }
        }
        
        return bytes;
        
    }
	
	  /**
	   * Looks up the schema for the message's protocol and finds the top-level element by message
	   * name. It fills a document rooted at that element from the data map, adds the serialized
	   * document as the SOAP body and writes the envelope after a UTF-8 XML declaration.
	   */
	  private byte[] convertToSoap(SOAPJMSRequestMsgData req) throws RuntimeTransportException {
          //Get the data from the RequestMsgData
          IPrivProcMessageInfo mi = req.getMessageInfo();
          Map aemsg = req.getData();
          
          //Fetch the XMLSchema doc for the Business Event
          SmSchema sch = getSchema(mi.getProtocol());
          
          //Get the top level element named by the message info
          SmElement element = (SmElement) sch.getComponent(1, mi.getName());
          
          // A message name that the schema does not know stops the send with BoTransportException.
          if (element == null)
              throw new BoTransportException("No metadata available for message: " + mi.getName());
          
          Document doc = new Document();
          String namespace = sch.getNamespace();
          // The root element combines the schema's namespace with the message name.
          XiNode root = doc.appendElement(new ExpandedName(namespace, mi.getName()));
          map2Node(element, aemsg, root);    
          
          SOAP soapmsg = null;
          try {
              soapmsg = SOAPFactory.createSOAP();
              soapmsg.addBodyElement(XiSerializer.serialize(doc));            	
              ByteArrayOutputStream env = new ByteArrayOutputStream();

              //Prepend the XML declaration
              env.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n".getBytes("UTF-8"));
              
              soapmsg.writeTo(env);
              return env.toByteArray();
          } catch (Exception e) {
              // Any failure while building or writing the envelope becomes a
              // RuntimeTransportException carrying the original exception's message text.
              throw new RuntimeTransportException("SOAP conversion error: " + e.getMessage());
          }
      }

	/**
	 * Rebuilds and resends a message from the bytes that sendMsg returned. Bytes that do not
	 * deserialize to a JMSSerializableMsg fail with BoTransportException before anything is sent.
	 */
	@Override
	public void resendMsg(IDecision smartDec, byte[] objectBytes, String destination, String reqSuffix,
			String schedulerAction, String resendUsername, String msgName, BCTrace trace) throws RuntimeTransportException {
		
		 JMSSerializableMsg resendMsg = null;

		 try {
             resendMsg = (JMSSerializableMsg) RuntimeUtils.sGetObjectFromBytes(objectBytes);
         }
         catch(Exception e) {
             throw new BoTransportException("Failed to interpret resend bytes, details:" + e.getMessage(), e);
         }

         // Flag non-scheduler resends; for scheduler resends pass on the action and user,
         // then send the message again ourselves
         try {
             // For a suffix other than INITIATOR.REQUEST or RESPONDER.RESPONSE, the data map is
             // marked resend=true. For those two suffixes it instead receives the scheduler action
             // when one is given and the resend user name when it is non-empty.
             if(!StringUtils.equals("INITIATOR.REQUEST", reqSuffix) && !StringUtils.equals("RESPONDER.RESPONSE", reqSuffix)) {
            	 HashMap data = (HashMap)resendMsg.getObjectMsg();
            	 if (data != null)
            		 data.put("resend", new Boolean(true));
             }
             
             if(StringUtils.equals("INITIATOR.REQUEST", reqSuffix) || StringUtils.equals("RESPONDER.RESPONSE", reqSuffix)) {
	            if(null != schedulerAction)	{
	            	 HashMap data = (HashMap)resendMsg.getObjectMsg();
	            	 if (data != null)
	            		 data.put("schedulerAction", schedulerAction);
                }
                
	            if(resendUsername != null && resendUsername.length() > 0) {
	            	 HashMap data = (HashMap)resendMsg.getObjectMsg();

	            	 if (data != null)
	            		 data.put("resendUsername", resendUsername);
                }    
            }
         }
         catch(Exception e) {
             throw new BoTransportException("Failed to prepare resend bytes, details:" + e.getMessage(), e);
         }
             
		HashMap aedata = (HashMap)resendMsg.getObjectMsg();
         
		SOAPJMSRequestMsgData sim;
		try {
			// The message info comes from the stored JMS type, which sendMsg set to the protocol
			// name, together with msgName. QOS is passed as 0, and the given smart decision
			// replaces the stored smart ID.
			sim = new SOAPJMSRequestMsgData(aedata, getMessageInfoForName(resendMsg.getJMSType(),msgName), 0,
					smartDec);
		} catch (Exception e) {
			throw new RuntimeTransportException(e.getMessage(), e);
		}

         // No metadata or interceptor is passed, and the resend bytes returned by this send are
         // not kept.
         sendMsg(sim, (ComplexElemData)null, destination, null, trace);   
		
	}



	/**
     * Helper method to create a business object destination name
     * 
     * Uses BoCommFactory.sGetDestinationPrefix()
     * @param protocol
     * @param subjectSuffix
     * @return
     */
    @Override
    public String createBoDestination(String protocol, String subjectSuffix) {
        
        // The protocol argument plays no part: a prefix P and a suffix S give "P.S".
        return BoCommFactory.sGetDestinationPrefix() + "." + subjectSuffix;
    }
    
    /**
     * Recursively copies a data map into XML children of node, following the order of element
     * particles in sme's content model. A particle whose term is not an element is skipped. An
     * element whose name is missing from the map, or maps to null, is also skipped.
     */
    private void map2Node(SmElement sme, Map map, XiNode node)
    {
        SmType type        = (SmType) sme.getType();
        Iterator elems     = type.getContentModel().getParticles();
        while(elems.hasNext())
        {        
            SmParticle part = (SmParticle) elems.next();
            SmParticleTerm pt = part.getTerm();
            SmElement currsme = pt instanceof SmElement ? (SmElement) pt : null;
            if(currsme == null)
                continue;
            String name = currsme.getName();
            Object val  = map.get(name);                
            if (name != null && val != null) {                
                XiNode newelem = node.appendElement(new ExpandedName(sme.getNamespace(), name));                 
                SmType elemtype = currsme.getType();
                // A type with no content model is a simple value: it is written through toString
                // unless the type is base64Binary.
                SmModelGroup smg = elemtype.getContentModel();

                // Check for leaf node
                if (smg == null) {
                    
                     // Check for xsdBinary and do conversion
                    if (elemtype == XSDL.BASE64_BINARY) {  
                        // base64Binary takes raw bytes as they are or a String to Base64-decode; a
                        // value of any other type fails the String cast.
                        byte[] binval = null;
                        
                        if (val instanceof byte[])
                        	binval = (byte[]) val;
                        else
                        	binval = Base64Codec.decodeBase64((String) val);
                        
                        XmlTypedValue bv = new XsBase64Binary(binval);
                        newelem.setTypedValue(bv);
                    } else {
                        newelem.setStringValue(val.toString());
                    }
                } else {
                    // Complex values are only filled in when they are HashMaps; any other object
                    // leaves the appended element empty.
                    if (val instanceof HashMap) {
                        Map valmap = (Map) val;
                        // Check for obvious sequence
                        boolean isseq = (valmap.get(new Integer(1)) != null);
                        if (isseq) {
                            int idx = 1;
                            while (true) {

                                // For the map {1: a, 2: b}, idx 1 fills the first element from a,
                                // and because size 2 >= 2 a second sibling is appended. Idx 2
                                // fills that sibling from b, and 2 >= 3 fails, so no sibling is
                                // added. Key 3 is missing, so the loop ends with two elements.
                                Map seqval = (Map) valmap.get(new Integer(idx++));
                                if (seqval == null)
                                    break;
                                map2Node(currsme, seqval, newelem);
                                if (valmap.size() >= idx) {
                                    newelem = node.appendElement(new ExpandedName(sme.getNamespace(), name));
                                }
                            }
                        } else {
                            map2Node(currsme, (Map) val, newelem);
                        }
                    }
                }
            }
        }
    }   

}
