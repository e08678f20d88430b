/*
 * Turns a JMS activity output whose body already arrives as a map into back-office message data.
 * init reads the correlation ID and optional JMS headers from the XML event in mRawMsg, and takes
 * the business protocol from the map's standardID entry. It then serializes the body and headers
 * into resend bytes held in mRawResendMsg. getCorrelationID returns what init stored, so it is
 * null before init runs.
 */
package com.tibco.plugin.runtime.om.transport.backoffice;

import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.outbound.transport.JMSTransport;
import com.tibco.ax.fw.runtime.transport.JMSSerializableMsg;
import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;
import com.tibco.ax.fw.runtime.util.RuntimeUtils;
import com.tibco.ax.fw.util.BCTrace;
import com.tibco.plugin.share.jms.impl.JMSDataConstants;
import com.tibco.xml.data.primitive.ExpandedName;
import com.tibco.xml.datamodel.XiNode;
import com.tibco.xml.datamodel.helpers.XiChild;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

public class OmJMSTransport extends OmBoTransport implements JMSTransport, Serializable, RuntimeConstants
{
	static final long serialVersionUID = -4179889040017924914L;
	
	protected String mCorrelationID;	
    public OmJMSTransport(
    		boolean isRequest,
    		Object rawMsg,
    		Serializable messageBody,
    		BCTrace trace)
    		throws RuntimeTransportException
    {
        super("JMS", isRequest, rawMsg, messageBody, trace);
    }

    protected MessageData init(BCTrace trace) throws RuntimeTransportException {
  
		XiNode rootNode = (XiNode) mRawMsg;
		
		XiNode outputNode = XiChild.getChild(rootNode, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms","ActivityOutput"));

		XiNode headers = XiChild.getChild(outputNode, JMSDataConstants.JMS_HEADERS_EN);
		
		XiNode corelationIDNode = XiChild.getChild(headers, JMSDataConstants.JMS_HEADER_CORRELATION_ID_EN);		
    	// There is no null check here, so the headers element must contain a correlation ID. The
    	// headers read afterwards are optional and stay null when absent.
    	mCorrelationID = corelationIDNode.getStringValue();
		
    	XiNode jmsTypeNode = XiChild.getChild(headers, JMSDataConstants.JMS_HEADER_TYPE_EN);
    	String mJMSType =  null;
    	String operationID = null;
    	String smartID = null;
    	String origMsg = null;
    	String mJMSDeliveryMode = null;
    	
		if(jmsTypeNode!= null)
			mJMSType = jmsTypeNode.getStringValue();
		
		XiNode opIDNode = XiChild.getChild(headers, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms","operationID"));
		if(opIDNode!= null)
			operationID = opIDNode.getStringValue();
		
		XiNode smartIDNode = XiChild.getChild(headers, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms","smartID"));
		
		if(smartIDNode!= null)
			smartID = smartIDNode.getStringValue();
		
		XiNode origMsgNode = XiChild.getChild(headers, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms","originalMessage"));
				
		if(origMsgNode!= null)
			origMsg = origMsgNode.getStringValue();
		
		XiNode deliveryNode = XiChild.getChild(headers, JMSDataConstants.JMS_HEADER_DELIVERY_MODE_EN);
		if(deliveryNode!= null)
			mJMSDeliveryMode = deliveryNode.getStringValue();
			
    	// mMessageBody must be a HashMap. Another type fails the cast with ClassCastException, and
    	// a null body fails at the standardID lookup.
    	HashMap message = (HashMap)mMessageBody;
		
		
		// JMS delivery modes: 2 = persistent, 1 = non-persistent
		int deliveryMode = ("PERSISTENT".equals(mJMSDeliveryMode)) ? 2
                : 1; 
		
		this.mBusinessProtocol = (String)message.get("standardID");
		 
		// The delivery mode is 2 only for the exact text PERSISTENT. Lower-case or missing values
		// give 1.
		JMSSerializableMsg resendData = new JMSSerializableMsg(message , mCorrelationID,mJMSType,deliveryMode,smartID,operationID,origMsg); 
		
		byte[] bytes = null;
		try
		{
			bytes = RuntimeUtils.sGetBytesFromObject(resendData);
		}
		catch( IOException e)
		{
			// A serialization error is only traced. mRawResendMsg stays null while the message
			// data is still returned.
			trace.error(e);
		}
		mRawResendMsg = bytes;
		return new MessageData(message);
    }        
    
    public void validate()
    {
    }
    
    public String getCorrelationID()
    {
    	return mCorrelationID;
    }
        

}
