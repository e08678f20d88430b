/*
 * Turns a JMS activity output into back-office message data. init reads the correlation ID and
 * optional JMS headers from the XML event in mRawMsg, and bytesToMap parses the XML bytes in
 * mMessageBody into a flat name-to-value map. The business protocol is taken from that map's
 * standardID entry, and the message and headers are serialized into resend bytes kept in
 * mRawResendMsg. populateMap and hasElementChild flatten a node tree into a map by descending
 * through elements that have element children and keeping only the leaves. getCorrelationID
 * returns what init stored, so it is null until init runs.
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
import com.tibco.xml.datamodel.XiParserFactory;
import com.tibco.xml.datamodel.helpers.XiChild;
import com.tibco.xml.datamodel.helpers.XiSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class OmBEJMSTransport extends OmBoTransport implements JMSTransport, Serializable, RuntimeConstants
{
	private static final long serialVersionUID = 9199303654597788574L;
	
	protected String mCorrelationID;	

    public OmBEJMSTransport(
    		boolean isRequest,
    		Object rawMsg,
    		Serializable messageBody,
    		BCTrace trace)
    		throws RuntimeTransportException
    {
        super("JMS", isRequest, rawMsg, messageBody, trace);
    }

    protected MessageData init(BCTrace trace) throws RuntimeTransportException
    {
  
    	XiNode rootNode = (XiNode) mRawMsg;
		
		XiNode outputNode = XiChild.getChild(rootNode, ExpandedName.makeName("http://www.tibco.com/namespaces/tnt/plugins/jms","ActivityOutput"));
		
		StringWriter writer = new StringWriter();
		XiSerializer.serialize(rootNode, writer);
		String s = "";
		writer.write(s);
		System.out.println(s);

		XiNode headers = XiChild.getChild(outputNode, JMSDataConstants.JMS_HEADERS_EN);
		
		XiNode corelationIDNode = XiChild.getChild(headers, JMSDataConstants.JMS_HEADER_CORRELATION_ID_EN);		
    	// The correlation ID is read with no null check, so the headers element must carry it. The
    	// type, operationID, smartID, originalMessage and delivery-mode headers below are optional
    	// and stay null when absent.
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
			

		// mMessageBody must be a byte array holding XML. A parse failure yields an empty map,
		// which leaves the business protocol null.
		HashMap<String,Object> message = bytesToMap((byte[])mMessageBody);
		
		// JMS delivery modes: 2 = persistent, 1 = non-persistent
		int deliveryMode = ("PERSISTENT".equals(mJMSDeliveryMode)) ? 2
                : 1; 
		
		this.mBusinessProtocol = (String)message.get("standardID");
		 
		// The delivery mode passed here is 2 only for the exact text PERSISTENT. Lower-case
		// "persistent", any other value or a missing header gives 1, because equals is case
		// sensitive.
		JMSSerializableMsg resendData = new JMSSerializableMsg(message , mCorrelationID,mJMSType,deliveryMode,smartID,operationID,origMsg); 
		
		byte[] bytes = null;
		try
		{
			// If serialization fails, the error is traced and mRawResendMsg becomes null, while
			// init still returns the parsed message.
			bytes = RuntimeUtils.sGetBytesFromObject(resendData);
		}
		catch( IOException e)
		{
			trace.error(e);
		}
		mRawResendMsg = bytes;
		return new MessageData(message);
    }        

	/**
	 * Parses the bytes, steps to the first child of the parsed node, and copies each direct
	 * child's local name and string value into the map. A nested child contributes all its text as
	 * one value. A duplicate name keeps the last value. For example, a root with children
	 * standardID holding X and id holding 7 gives {standardID=X, id=7}.
	 */
	private HashMap<String, Object> bytesToMap(byte[] mMessageBody) {
		
		HashMap<String, Object> map = new HashMap<String, Object>();
		
		XiNode bodyNode;
		try
		{
			bodyNode = XiParserFactory.newInstance().parse(
					new InputSource(new ByteArrayInputStream(
							mMessageBody)));
		
		
		bodyNode = bodyNode.getFirstChild();
		Iterator it = bodyNode.getChildren();
		int i=0;
		while (it.hasNext()) 
		{
			XiNode node = (XiNode) it.next();
			if (node != null && node.getName() != null) 
			{
				String name = node.getName().localName;
				String value = node.getStringValue();
				if (name != null && value != null)
				{
					map.put(name, value);
				}
			}

		}
		}
		catch (SAXException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		// On a parse error the stack trace is printed and an empty map, not null, is returned.
		return map;
	}

	/**
	 * Keys are local names only, so leaves with the same name in different branches collide and
	 * the one visited last wins. parentNode itself is never added.
	 */
	public void populateMap(XiNode parentNode, HashMap<String,String> map) {
		Iterator it = parentNode.getChildren();
		while (it.hasNext()) 
		{
			XiNode childNode = (XiNode) it.next();			
			// A node with element children recurses and is never itself added, even when it is an element.
			if(hasElementChild(childNode))
			{
				populateMap(childNode,map);
			}
			else if(childNode.getNodeKind().toString().equalsIgnoreCase("element"))
			{
				String name = childNode.getName().localName;
				String value= childNode.getStringValue();
				if (name != null && value != null) 
				{
					map.put(name, value);
				}
			}
		}
		
	}

    /**
     * Compares each direct child's node kind text with "element", ignoring case. Elements holding
     * only text return false, so populateMap stores them as entries.
     */
    private static boolean hasElementChild(XiNode node)
    {
    	Iterator it = node.getChildren();
    	while (it.hasNext())
    	{
    		XiNode child = (XiNode) it.next();
    		if (child != null && child.getNodeKind().toString().equalsIgnoreCase("element"))
    			return true;
    	}
    	return false;
    }
    
    public void validate()
    {
    }
    
    public String getCorrelationID()
    {
    	return mCorrelationID;
    }

}
