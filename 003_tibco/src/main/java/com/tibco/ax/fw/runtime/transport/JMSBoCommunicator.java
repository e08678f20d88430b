/*
 * Sends request data over JMS. The request map goes as an ObjectMessage to a back-office queue or
 * topic. When the BE extension is present, a TextMessage copy also goes to a mapped BE subject.
 * Each send opens its own session from the shared static connection handler, which sInit must have
 * set up first. It then resolves the destination by JNDI lookup or by dynamic creation, and closes
 * the session in finally. The send methods return the request serialized as a JMSSerializableMsg,
 * which resendMsg later deserializes, marks and publishes again; the two userCallout methods do
 * request-reply over a temporary topic with a bounded wait.
 */
package com.tibco.ax.fw.runtime.transport;

import com.tibco.ax.be.BERuntimeExtension;
import com.tibco.ax.be.bean.BEMsgSubject;
import com.tibco.ax.be.util.BEExposeUtil;
import com.tibco.ax.fw.cfg.common.IJmsTransport;
import com.tibco.ax.fw.cfg.routing.IDecision;
import com.tibco.ax.fw.runtime.impl.IBOMarshaller;
import com.tibco.ax.fw.runtime.impl.RuntimeExtension;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayRequest;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayResponse;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.ax.fw.util.aemeta.BoValidationError;
import com.tibco.ax.fw.util.aemeta.ComplexElemData;
import com.tibco.sax.EmptyEntityResolver;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.XiParser;
import com.tibco.xml.datamodel.XiParserFactory;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.HashMap;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.naming.NamingException;

import org.apache.commons.lang.StringUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Description:
 * JMSBoCommunicator sends JMS messages to the back office and to BusinessEvents,
 * and returns BO replies. A single connection handler is shared by all sessions.
 */

public class JMSBoCommunicator extends BoCommunicator {

	/**
	 * Guards sInit so the connection handler is built once; sShutdown clears it, so a later sInit
	 * builds a new handler.
	 */
	private static boolean sIsConfigured = false;
	/**
	 * Shared by all instances; every createSession and resolveDestination call goes through it, so
	 * sInit must run before any send.
	 */
	private static JMSConnectionHandler mConnectionHandler;

	/**
	 * The superclass keeps qos as mQOS, which picks queue or topic sessions and persistent or
	 * non-persistent delivery throughout this class.
	 */
	protected JMSBoCommunicator(int qos) {
			super(qos);
	}
	
	
	/**
	 * Initialize all resources required to work with JMS
	 * 
	 */
	protected static void sInit(IJmsTransport transport, BCTrace trace) {
		// While configured, later calls are ignored even if they pass a different transport.
		if(!sIsConfigured){
			mConnectionHandler = new JMSConnectionHandler(transport, trace);
			sIsConfigured = true;
		}		
	}


	public static void sShutdown() {
		// Shuts down through the handler class's static method, then clears the flag so the next
		// sInit creates a fresh handler.
		JMSConnectionHandler.sShutdown();		
		sIsConfigured = false;
	}
	
	/**
	 * Destinations that the BE extension claims as BE messages take the BE text path only. All
	 * others are sent as an ObjectMessage to the back office, followed by a best-effort copy to
	 * BE. Failures of the BO send are traced, not thrown, so the caller still gets resend bytes
	 * whenever resendData was built.
	 */
	protected Object sendMsg(RequestMsgData dataSource, ComplexElemData msgMetaData, String destinationName, BoInterceptor interceptor, BCTrace trace) throws RuntimeTransportException {
		//here, decide sending msg to BE or not to BE
		if ( RuntimeExtension.sHasRuntimeExtension("BE")
				&& BERuntimeExtension.isMsgABEMsg(destinationName)) {
			// Here the BO send is skipped and the result is whatever the BE-only path returns.
			return sendMsg2Be(dataSource, msgMetaData, destinationName, interceptor, trace);
		}
		
		JMSSerializableMsg resendData=null;

		HashMap data=dataSource.getData();
		
		// Default QoS gives non-persistent delivery; any other QoS value gives persistent
		// delivery.
		int deliveryMode = (mQOS==BO_COMM_QOS_DEFAULT)?DeliveryMode.NON_PERSISTENT:DeliveryMode.PERSISTENT;		
		ObjectMessage message=null;
		
		Session session = null;
		try {
			String opID = dataSource.getOperationID();
			String correlationID=dataSource.getCorrelationID();
			
			// original message, kept with the resend data
			String origMsg = (String)data.get("originalMessage");
			// For BO - JMS communication, SI Data is encoded as part of   dataSource.
			IDecision decision = dataSource.getSIDData();
			String smartID=null;
			if ( decision != null ) {
				smartID=decision.getSmartID();
			}
			// Built before any JMS call, so a later send failure still leaves bytes to return. It
			// keeps the map, correlation ID, protocol, delivery mode, smartID, operation ID and
			// original message for resendMsg.
			resendData=new JMSSerializableMsg(data,correlationID,dataSource.getProtocolName(),deliveryMode, smartID, opID, origMsg);
			
			session = createSession();
			message=session.createObjectMessage();
			message.setObject(data);
			message.setJMSDeliveryMode(deliveryMode);
			message.setJMSType(dataSource.getProtocolName());
			// The smartID property is only set when a routing decision exists and its ID is not
			// the empty string.
			if ( decision != null && !"".equals(smartID)) {
					message.setStringProperty("smartID",smartID);
			}
		
			if(opID!=null)
			{
				message.setStringProperty("operationID",opID);
			}
			MessageProducer producer = null;
			// Certified and certified-queue QoS mean queues; this must agree with createSession(),
			// which picks a queue session under the same test.
			boolean isQueue=(mQOS==BO_COMM_QOS_CERTIFIED) || (mQOS==BO_COMM_QOS_CERTIFIED_QUEUE);
			// On topics, or without a correlation ID, the fixed ID "global" is used; for example
			// correlation ID "abc" under default QoS still goes out as "global".
			if(correlationID != null && isQueue)
			{				
				message.setJMSCorrelationID(correlationID);
			}else{
				message.setJMSCorrelationID("global");
			}
			
			// Tries a JNDI lookup, then a lookup with a "cn=" prefix, then creates the destination
			// dynamically.
			Destination dest = resolveDestination(destinationName, session, isQueue, true, trace);
			producer = session.createProducer(dest);
			
			// sending to BO
			try {
				producer.send(message);
			} catch (Throwable t) {
				// Wraps the unsent message so handlers can inspect it; in this method the outer
				// catch traces this exception.
				throw new BoRawTransportException("Error sending JMS message", t,this.new BoJmsRawMessage(message));
			}
			
			// sending to BE
			try {
				// send JMS message to BE
				sendMsg2Be(msgMetaData, session, dataSource, destinationName, smartID, opID, deliveryMode, trace);
			} catch (JMSException e) {
				// The BE copy is secondary: its JMS and transport failures are traced at debug
				// level and do not change the BO result.
				if ( trace.isDebug() ) {
					trace.debug("Send message to BE for JMS message from subject "+destinationName+" meet errors: "+e.getMessage());
				}
			} catch (BoTransportException e) {
				if ( trace.isDebug() ) {
					trace.debug("Send message to BE for JMS message from subject "+destinationName+" meet errors: "+e.getMessage());
				}
			}
			
			// Don't spin the CPU if debug is off.
			if(trace.isDebug())
			{
				// The cast matches isQueue because resolveDestination checks the object's type
				// against it.
				if ( isQueue )
					trace.debug("Sent JMS message to back office via queue '" + ((Queue)dest).getQueueName() + "'");
				else
					trace.debug("Sent JMS message to back office via topic '" + ((Topic)dest).getTopicName() + "'");
			}
			
			// The finally block closes the session again through closeSession, which ignores close
			// errors.
			session.close();
			
		} catch (Throwable e) {		
			// Traced rather than thrown, so BO send failures do not reach the caller as an
			// exception.
			BoTransportException bte = new BoTransportException("Error sending JMS message", e);
			trace.error(bte);
		} finally {
			closeSession(session);
		}
		
		byte[] bytes = null;
		try {
			// resendData is null only when something failed before it was built; then null is
			// returned.
			if ( resendData != null )
				bytes = RuntimeUtils.sGetBytesFromObject((java.io.Serializable)resendData);
		} catch (IOException e) {
			trace.error(e);
		} 

		
		return bytes;
	}
	
	/**
	 * BE-only send, used when the destination is itself a BE message subject. It builds a text
	 * message whose content organizeMessage fills in. Whether it goes to a queue or a topic
	 * follows the BE subject configuration, which starts from the QoS default. JMS errors are
	 * thrown as BoTransportException, and resendData is built only after a successful send.
	 */
	private Object sendMsg2Be(RequestMsgData dataSource, ComplexElemData msgMetaData, String destinationName, BoInterceptor interceptor, BCTrace trace)
			throws RuntimeTransportException
	{
		if ( !RuntimeExtension.sHasRuntimeExtension("BE") ) {
			return null;
		}
		
		JMSSerializableMsg resendData=null;
		Session session=null;

		HashMap data=dataSource.getData();
		// original message, kept with the resend data
		String origMsg = (String)data.get("originalMessage");

		byte[] bytes = null;
		try {
			boolean isQueue=(mQOS==BO_COMM_QOS_CERTIFIED) || (mQOS==BO_COMM_QOS_CERTIFIED_QUEUE);
			// BE subject configuration may override the QoS-based choice; the QoS result is passed
			// as the default.
			isQueue = BERuntimeExtension.isSubjectAQueue(destinationName, isQueue);
			int deliveryMode = (mQOS==BoCommunicator.BO_COMM_QOS_DEFAULT)? DeliveryMode.NON_PERSISTENT:DeliveryMode.PERSISTENT;
			
			// The session kind follows the adjusted isQueue rather than mQOS, so a BE queue
			// subject gets a queue session even under default QoS.
			session = createSession(isQueue?BoCommunicator.BO_COMM_QOS_CERTIFIED_QUEUE:BoCommunicator.BO_COMM_QOS_DEFAULT);
			TextMessage message=session.createTextMessage();
			
			message.setJMSDeliveryMode(deliveryMode);
			message.setJMSType(dataSource.getProtocolName());
			
			IDecision decision = dataSource.getSIDData();
			String smartID=null;
			if ( decision != null ) {
				smartID=decision.getSmartID();
				if ( !"".equals(smartID)) {
					message.setStringProperty("smartID",smartID);
				}
			}

			String opID = dataSource.getOperationID();
			
			String correlationID=dataSource.getCorrelationID();
			if(correlationID != null && isQueue)
			{
				message.setJMSCorrelationID(correlationID);
			} else {
				message.setJMSCorrelationID("global");
			}
			
			// Fills the message from the request according to the message type BE registers for
			// this destination.
			organizeMessage(dataSource,message,destinationName,trace);
			
			// Lookup the destination in JNDI, create if we cannot find it.
			Destination dest = resolveDestination(destinationName,session, isQueue, true, trace	);
			MessageProducer producer = session.createProducer(dest);
			
			// sending to BE
			try {
				producer.send(message);
			} catch (Throwable t) {
				throw new BoRawTransportException("Error sending JMS message", t,this.new BoJmsRawMessage(message));
			}
			
			// Don't spin the CPU if debug is off.
			if(trace.isDebug())
			{
				if ( isQueue )
					trace.debug("Sent JMS message to BusinessEvent via queue '" + ((Queue)dest).getQueueName() + "'");
				else
					trace.debug("Sent JMS message to BusinessEvent via topic '" + ((Topic)dest).getTopicName() + "'");
			}
			
			session.close();
			
			resendData =new JMSSerializableMsg(data,correlationID,dataSource.getProtocolName(),deliveryMode, smartID, opID, origMsg);
			
		} catch (JMSException e) {			
			throw new BoTransportException("Error sending JMS message", e);
		} finally {
			closeSession(session);
		}

		try {
			if ( resendData != null )
				bytes = RuntimeUtils.sGetBytesFromObject((java.io.Serializable)resendData);
		} catch (IOException e) {
			trace.error(e);
		} 

		return bytes;
	}
	
	/**
	 * Sends the BE copy after a BO send. It returns null without sending when BE is absent, the
	 * request is not visible to BE, BE is globally disabled, no BE subject maps to the source
	 * subject, or that subject is disabled. The session argument is replaced by a new session of
	 * the right kind, which is closed here.
	 */
	private Object sendMsg2Be(
			ComplexElemData msgMetaData,
			Session session, 
			RequestMsgData dataSource, 
			String destination, 
			String smartID,
			String opID,
			int deliveryMode, 
			BCTrace trace
	) throws JMSException, BoTransportException {
		if ( !RuntimeExtension.sHasRuntimeExtension("BE") ) {
			return null;
		}
		
		if ( !dataSource.isTpVisible4BE() ) return null;

		HashMap data=dataSource.getData();
		// original message, kept with the resend data
		String origMsg = (String)data.get("originalMessage");

		if ( !BERuntimeExtension.isGlobalEnabledBE())
			return null;
		
		if (BEExposeUtil.isErrorReported2Be(dataSource)) {
			// If error report to BE is enabled, then make all "error events" go to "common error subject"
			// And otherwise, make error events goes to correspond subject on BE.
			BEMsgSubject errSubject = BERuntimeExtension.getSubjectByMsgType("ERROR");
			destination = errSubject.getName();
		} else {
			// Either branch replaces the BO destination name, so everything below works with the
			// BE subject name.
			destination = BERuntimeExtension.getBESubjectNameFromSrcSubject(destination);
		}
		
		if (destination == null) {
			return null; // no BE subject for this source subject
		}
		
		if (!BERuntimeExtension.isSubjectEnabled(destination))
			return null; // subject is not enabled on BE

		boolean isQueue=(mQOS==BO_COMM_QOS_CERTIFIED) || (mQOS==BO_COMM_QOS_CERTIFIED_QUEUE);
		isQueue = BERuntimeExtension.isSubjectAQueue(destination, isQueue);
		
		// Reassigns the parameter; the caller's session is left open for the caller to close.
		session = createSession(isQueue?BoCommunicator.BO_COMM_QOS_CERTIFIED_QUEUE:BoCommunicator.BO_COMM_QOS_DEFAULT);
		
		try {
		TextMessage message=session.createTextMessage();
		
		String msgData = null;
		try {
			// Builds the XML body from the metadata and request map; a validation error aborts the
			// send before anything is published.
			msgData = msgMetaData.createXMLMsg(dataSource.getData(),message, trace);
		} catch (BoValidationError e) {
			throw new BoTransportException("Error creating JMS message", e);
		}
		
		message.setText(msgData);
		message.setJMSDeliveryMode(deliveryMode);
		message.setJMSType(dataSource.getProtocolName());
		
		String correlationID=dataSource.getCorrelationID();
		if(correlationID != null && isQueue)
		{
			message.setJMSCorrelationID(correlationID);
		} else {
			message.setJMSCorrelationID("global");
		}
		
		organizeMessage(dataSource, message, destination,trace);
		
		// Lookup the destination in JNDI, create if we cannot find it.
		try {
			Destination dest = resolveDestination(destination,session, isQueue, true, trace);
			MessageProducer producer = session.createProducer(dest);
			
			// sending to BE
			producer.send(message);
		} catch (Throwable t) {
			throw new BoRawTransportException("Error sending JMS message", t,this.new BoJmsRawMessage(message));
		}
		} finally {
			closeSession(session);
		}
		
		// Reached only after a successful send; the caller in sendMsg ignores this return value.
		JMSSerializableMsg resendData = new JMSSerializableMsg(data,dataSource.getCorrelationID(),dataSource.getProtocolName(),deliveryMode, smartID, opID, origMsg);
		
		byte[] bytes = null;
		try {
			bytes = RuntimeUtils.sGetBytesFromObject((java.io.Serializable)resendData);
		} catch (IOException e) {
			trace.error(e);
		} 

		return bytes;
	}
	
	/**
	 * Looks up the BE message type registered for the destination and lets BEExposeUtil populate
	 * the message from the request by that type.
	 */
	private void organizeMessage(
			RequestMsgData dataSource,
			TextMessage message, 
			String destination, 
			BCTrace trace
	) throws BoTransportException {

		String msgType = BERuntimeExtension.getMsgType(destination);
		BEExposeUtil.setMessage(dataSource, message, msgType);
	}

	protected Object sendMsg(RequestMsgData dataSource, IBOMarshaller bom, String destination, BoInterceptor interceptor, BCTrace trace)
		throws RuntimeTransportException
	{
		return null;	
	}
	
	/**
	 * Parses an XML string into an XiNode tree without resolving external entities. SAX and I/O
	 * failures both surface as BoTransportException, and the reader is closed in finally with
	 * close errors ignored. userCallout repeats the same steps inline.
	 */
	public static XiNode getParsedDoc(String data) throws BoTransportException{

		XiNode parsedDoc = null;
		
        XiParser parser = XiParserFactory.newInstance();
        
        Reader reader = new StringReader(data);
        
        InputSource source = new InputSource(reader);
                        
        // Don't resolve external entities
        parser.setParserHandlers(new EmptyEntityResolver(), null);
        
        try
        {
            parsedDoc = parser.parse(source);
        }
        catch (SAXException saxe)
        {
            throw new BoTransportException("Error parsing incoming xml message",saxe);
        }
        catch (IOException e)
        {
            throw new BoTransportException("Error parsing incoming xml message", e);
        }        
        finally
        {
        	try{ 
        		reader.close();
        	}
        	catch(IOException e)
        	{
        		//nothing can be done here
        	}
        }

        return parsedDoc;		
	}


	/**
	 * Replays bytes produced by a send method. It deserializes the JMSSerializableMsg, adds
	 * markers to its map, and republishes the map as an ObjectMessage with the stored type,
	 * delivery mode and correlation ID. The smartID comes from the decision passed in now, not
	 * from the stored copy.
	 */
	public void resendMsg(IDecision smartDec, byte[] objectBytes, String destination, String reqSuffix, String schedulerAction, String resendUsername, String msgName, BCTrace trace) throws RuntimeTransportException {
		JMSSerializableMsg resendMsg = null;
		try {
			// Bytes that do not deserialize to a JMSSerializableMsg, including a failed cast, are
			// reported as BoTransportException.
			resendMsg = (JMSSerializableMsg)RuntimeUtils.sGetObjectFromBytes(objectBytes);
		} catch (Exception e) {
			throw new BoTransportException("Failed to interpret resend bytes, details:"+e.getMessage(), e);
		}
		
		try {
			// add resend indicator
			if (!StringUtils.equals("INITIATOR.REQUEST", reqSuffix) && !StringUtils.equals("RESPONDER.RESPONSE", reqSuffix)){
			  HashMap data = (HashMap)resendMsg.getObjectMsg();
			  if ( data != null ) {
				  // adding resend indication into message
			    data.put("resend", new Boolean(true));
			  }
			}
			
			// add scheduler action and resendUsername data
			if (StringUtils.equals("INITIATOR.REQUEST", reqSuffix) || StringUtils.equals("RESPONDER.RESPONSE", reqSuffix)) {
				if (null != schedulerAction) {
				  HashMap data = (HashMap)resendMsg.getObjectMsg();
				  if ( data != null ) {
					  // adding scheduler action into message
				    data.put("schedulerAction", schedulerAction);
				  }
				}
				// An empty username is not stored.
				if (resendUsername != null && resendUsername.length() > 0) {
					HashMap data = (HashMap)resendMsg.getObjectMsg();
					  if ( data != null ) {
						// adding resend user name into message
					    data.put("resendUsername", resendUsername);
					  }
				}
			}
		} catch (Exception e) {
			throw new BoTransportException("Failed to prepare resend bytes, details:"+e.getMessage(), e);
		}
		
		Session session = null;
		ObjectMessage message=null;
		try {
			// store resend msg into JMS message
			session = createSession();
			message=session.createObjectMessage();
			message.setObject((java.io.Serializable) resendMsg.getObjectMsg());
			
			String opID = resendMsg.getPropertyOpID();
			if(opID != null) {
				message.setStringProperty("operationID",opID);
			}
			
			// A missing decision or an empty ID leaves the smartID property off.
			String smartID = smartDec == null ? null : smartDec.getSmartID();
			if ( smartID != null && !"".equals(smartID)) {
					message.setStringProperty("smartID",smartID);
			}
			
			message.setJMSType(resendMsg.getJMSType());
			message.setJMSDeliveryMode(resendMsg.getJMSDeliveryMode());
			message.setJMSCorrelationID(resendMsg.getJMSCorrelationID());
			MessageProducer producer = null;
			// Queue or topic follows this communicator's current QoS, not anything stored with the
			// message.
			boolean isQueue=(mQOS==BO_COMM_QOS_CERTIFIED) || (mQOS==BO_COMM_QOS_CERTIFIED_QUEUE);
			producer = session.createProducer(resolveDestination(destination, session, isQueue, true, trace));
			
			// sending to BO
			try {
				producer.send(message);
			} catch (Throwable t) {
				// Unlike JMSException, which becomes BoTransportException below, this exception
				// carries the raw message to the caller.
				throw new BoRawTransportException("Error while sending rv message", t, this.new BoJmsRawMessage(message));
			}
			
			session.close();
		} catch (JMSException e) {			
			throw new BoTransportException("Error sending JMS message", e);
		} finally {
			closeSession(session);
		}
	}
	
	/**
	 * Synchronous request-reply. It sends an XML text message to a topic with a temporary reply
	 * topic and waits up to the request's wait duration. The XML reply is turned into a canonical
	 * map using the metadata of the protocol's response type and returned with status "200". A
	 * missing reply, parse failure or validation error becomes BoTransportException.
	 */
	protected ReplyMsgData userCallout(RequestReplyMsgData dataSource, ComplexElemData msgMetaData, String destination, BCTrace trace)
		throws RuntimeTransportException
	{
			ReplyMsgData reply = null;
			
			// Sets the instance QoS to default, so createSession returns a topic session and
			// delivery is non-persistent; the field keeps this value for later calls on this
			// object.
			mQOS = BO_COMM_QOS_DEFAULT;
			HashMap data=dataSource.getData();
			int deliveryMode = (mQOS==BO_COMM_QOS_DEFAULT)?DeliveryMode.NON_PERSISTENT:DeliveryMode.PERSISTENT;
			
			
			TextMessage message=null;
		
			Session session=null;
			
			try {
				
				session=createSession();
				message=session.createTextMessage();
				
				String msgData = null;
				try {
					msgData = msgMetaData.createXMLMsg(data,message, trace);
				} catch (BoValidationError e) {
					throw new BoTransportException("Error creating JMS message", e);
				}
				
				message.setText(msgData);
				message.setJMSDeliveryMode(deliveryMode);
				message.setJMSType(dataSource.getProtocolName());
				
				String correlationID=dataSource.getCorrelationID();
				if(correlationID != null)
				{
					message.setJMSCorrelationID(correlationID);
				}
				IDecision decision = dataSource.getSIDData();

				if ( decision != null) {
					// Unlike sendMsg, the smartID is set whenever a decision exists, even if it is
					// empty.
					message.setStringProperty("smartID",decision.getSmartID());
				}
				String opID = dataSource.getOperationID();
				
				if(opID!=null)
				{
					message.setStringProperty("operationID",opID);
				}
				
				MessageProducer producer = null;
				boolean isQueue=(mQOS==BO_COMM_QOS_CERTIFIED) || (mQOS==BO_COMM_QOS_CERTIFIED_QUEUE);
				// The consumer is created before the send because a topic subscriber only receives
				// messages published while it exists.
				Topic replyTo = session.createTemporaryTopic();
				MessageConsumer replies = session.createConsumer(replyTo);
				message.setJMSReplyTo(replyTo);
				// Always resolved as a topic, matching the topic session opened under default QoS.
				session.createProducer(resolveDestination(destination, session, false, true, trace)).send(message);
				// receive returns null on timeout, which is reported below. A wait duration of 0
				// makes JMS wait with no limit.
				Message respMsg = replies.receive(dataSource.getWaitDuration());
				if (respMsg == null) {
					throw new BoTransportException("No reply from back office on '" + destination + "'");
				}
				
				session.close();

				// Create reply data..
				String responseString = ((TextMessage) respMsg).getText();

				// The reply must be a TextMessage; its text is parsed with the same steps as
				// getParsedDoc.
				XiNode parsedDoc = null;
				
		        XiParser parser = XiParserFactory.newInstance();
		        
		        Reader reader = new StringReader(responseString);
		        
		        InputSource source = new InputSource(reader);
		                        
		        // Don't resolve external entities
		        parser.setParserHandlers(new EmptyEntityResolver(), null);
		        
		        try
		        {
		            parsedDoc = parser.parse(source);
		        }
		        catch (SAXException saxe)
		        {
		            throw new BoTransportException("Error parsing incoming xml message",saxe);
		        }
		        catch (IOException e)
		        {
		            throw new BoTransportException("Error parsing incoming xml message", e);
		        }        
		        finally
		        {
		        	try{ 
		        		reader.close();
		        	}
		        	catch(IOException e)
		        	{
		        		//nothing can be done here
		        	}
		        }

				
				// The response type's metadata decides how the parsed document maps to fields;
				// createCanonicalMsg may raise BoValidationError, translated below.
				ComplexElemData elemData = sFetchMsgMetaData(dataSource.getProtocolName(),dataSource.getResponseType());
				
				HashMap msgDataMap = elemData.createCanonicalMsg(parsedDoc);
				reply = new ReplyMsgData("200","OK",msgDataMap);		
				
			} catch (JMSException e) {			
				throw new BoTransportException("Error sending JMS message", e);
			} catch (BoValidationError e) {
				throw new BoTransportException("Error sending JMS message", e);
			} finally {
				closeSession(session);
			}
			
			return reply;
	}	
	
	/**
	 * Relays serialized bytes to a user callout over a topic and waits for an ObjectMessage reply,
	 * whose object is serialized again into the response. It does not throw. A timeout gives "500"
	 * with a no-response message. Any other exception is traced and gives "500" with its text.
	 */
	protected RelayResponse userCallout(RelayRequest request, double responseTime, String destination, BCTrace trace)
	{
		RelayResponse response = null;
		Session session = null;
		
		try
		{
			// Relay requests are sent via topics with the default quality of service.
			mQOS = BO_COMM_QOS_DEFAULT;
			
			ObjectMessage msg = null;

			session = createSession();
			msg=session.createObjectMessage();
			// The relay bytes are deserialized into the message object; bytes that fail to
			// deserialize end in the catch and yield a 500.
			msg.setObject((java.io.Serializable) RuntimeUtils.sGetObjectFromBytes(request.getRelayByteData()));
			msg.setJMSDeliveryMode(DeliveryMode.NON_PERSISTENT);
			msg.setJMSType(request.getRelayProtocol());		

			Topic replyTo = session.createTemporaryTopic();
			MessageConsumer replies = session.createConsumer(replyTo);
			msg.setJMSReplyTo(replyTo);
			session.createProducer(resolveDestination(destination, session, false, true, trace)).send(msg);
			// responseTime is in seconds: 2.5 becomes 2500 ms. Values below 0.001 truncate to 0,
			// which makes receive wait with no limit.
			Message respMsg = replies.receive((long)(responseTime * 1000));
			if (respMsg == null) {
				// Returning from inside try still runs the finally block, which closes the
				// session.
				return new RelayResponse("500", "No response from user callout on " + destination);
			}
			Serializable respObj = ((ObjectMessage) respMsg).getObject();
			response = new RelayResponse("200", "OK", RuntimeUtils.sGetBytesFromObject(respObj));
		}
		catch(Exception exp)
		{
			String errorMsg = "Error getting response from User, details=" + exp.getMessage(); 
			
			trace.error(errorMsg);
			trace.error(exp);
			
			response = new RelayResponse("500", errorMsg);
		}
		finally
		{
			closeSession(session);
		}
			return response;
	}
	
	/**
	 * Create the publisher address for the subject.
	 * @param protocol
	 * @param subjectSuffix
	 */
	public String createBoDestination(String protocol, String subjectSuffix)
	{
		// Joins the factory prefix and the suffix with a dot: prefix "a.b" and suffix "req" give
		// "a.b.req".
		return BoCommFactory.sGetDestinationPrefix()+"."+ subjectSuffix;
	}
	
	/**
	 * Looks the destination up in JNDI and, if allowed, creates it dynamically
	 * when it cannot be found.
	 */
	protected Destination resolveDestination(String destinationName, Session session, boolean isQueue, boolean isAllowDynamicDestination, BCTrace trace)
		throws BoTransportException
	{
		// A null or empty name returns null without any lookup.
		if(destinationName!=null && destinationName.length()>=1)
		{
			String destType = isQueue?"queue":"topic";

			Destination dest=null;
			Object o = null;
			Exception exp = null;

			try {
				o = mConnectionHandler.lookupDestination(destinationName);
			} catch (NamingException e) {
				o = null;
				exp = e;
			}
			
			// If lookup fails, try again but this time prepend the name with cn=
			if(o == null && (destinationName.indexOf("cn=") == -1))
			{
				try {
					o = mConnectionHandler.lookupDestination("cn="+destinationName);
				} catch (NamingException e) {
					// Keeps the first lookup's failure as the cause reported later.
					if ( exp == null ) exp = e;
				}
			}
			
			// Do some checking if the object came from JNDI
			if(o!=null)
			{
				// Check the casting
				if ( isQueue ) {
					// A JNDI object of the wrong kind fails here; it does not fall back to dynamic
					// creation.
					if(!(o instanceof Queue))
					{
						throw new BoTransportException("JNDI lookup of '" + destinationName +"' returned an instance of: " + o.getClass().getName() + ", expecting an instance of: " +Queue.class.getName());
					}
				}
				else {
					if(!(o instanceof Topic))
					{
						throw new BoTransportException("JNDI lookup of '" + destinationName +"' returned an instance of: " + o.getClass().getName() + ", expecting an instance of: " +Topic.class.getName());
					}
				}
			} 
			
			// If we should create if not found, create the destination.
			else if(o==null && isAllowDynamicDestination) {
				// Create the destination, but only let one thread in at a time.
				synchronized(session) {
					if (isQueue) {
						try {
							o = session.createQueue(destinationName);
						} catch (JMSException jmse) {
							// Links any earlier JNDI failure to the creation error so both causes
							// appear.
							jmse.setLinkedException(exp);
							String errorMsg = "Error creating dynamic "+destType+" '"+destinationName+"'";
							trace.debug(errorMsg);
							throw new BoTransportException(errorMsg, jmse);
						}
					}
					else {
						try {
							o = session.createTopic(destinationName);
						} catch (JMSException jmse) {
							jmse.setLinkedException(exp);
							String errorMsg = "Error creating dynamic "+destType+" '"+destinationName+"'";
							trace.debug(errorMsg);
							throw new BoTransportException(errorMsg, jmse);
						}
					}
				}
			}
			
			else if (o==null) {
				// Reached only when lookup found nothing and dynamic creation is off; every caller
				// in this class passes true for creation.
				if(trace.isDebug()){
					String detailedMsg = (exp!=null)? ", detailed msg= "+exp.toString() : "";
					trace.debug("Error fetching JMS "+destType+" '" + destinationName + "'"+detailedMsg);
				}
				throw new BoTransportException("Error creating "+destType+" destination '" + destinationName + "'", exp);
			}

			dest=(Destination)o;
			return dest;
		}
		return null;
	}
	
	protected Session createSession()
		throws JMSException
	{
		// Certified QoS values get a queue session and all others a topic session. Sessions are
		// non-transacted with auto-acknowledge, so sends take effect at once and received replies
		// are acknowledged on receipt.
		if ( ((mQOS==BO_COMM_QOS_CERTIFIED) || (mQOS==BO_COMM_QOS_CERTIFIED_QUEUE)) ) {
			QueueConnection queueConnection = mConnectionHandler.getQueueConnection();
			return queueConnection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
		}
		else {
			TopicConnection topicConnection = mConnectionHandler.getTopicConnection();
			return topicConnection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
		}
	}
	
	protected Session createSession(int qos)
		throws JMSException
	{
		// Same rule as createSession() but for an explicit qos, so BE paths can pick the session
		// kind from subject configuration.
		if ( ((qos==BO_COMM_QOS_CERTIFIED) || (qos==BO_COMM_QOS_CERTIFIED_QUEUE)) ) {
			QueueConnection queueConnection = mConnectionHandler.getQueueConnection();
			return  queueConnection.createQueueSession(false,Session.AUTO_ACKNOWLEDGE);
		}
		else {
			TopicConnection topicConnection = mConnectionHandler.getTopicConnection();
			return topicConnection.createTopicSession(false,Session.AUTO_ACKNOWLEDGE);
		}
	}
	
	private static void closeSession(Session session) {
		// Accepts null and ignores close errors so it can run in finally, including after an
		// explicit close.
		if (session == null) return;
		try {
			session.close();
		} catch (JMSException e) {
			// nothing can be done here
		}
	}
	
	/**
	 * Inner class bound to this communicator, created with this.new, that wraps the JMS message
	 * attached to BoRawTransportException.
	 */
	public class BoJmsRawMessage extends BoRawMessage {
		protected BoJmsRawMessage(Message msg) {
			super(msg);
		}

		public Message getRawMessage() {
			return (Message)rawMsg;
		}

		public byte[] getRawMessageBytes() {
			throw new RuntimeException("Not implemented, use getRawMessage().");
		}
	}
}
