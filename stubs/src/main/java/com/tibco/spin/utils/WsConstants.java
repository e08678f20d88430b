// Stand-in for the maker's web-service library constants (com.tibco.spin.utils.WsConstants): names of the SOAP-over-JMS WSDL extensions, in the namespaces WsdlExporter declares.
package com.tibco.spin.utils;

import com.tibco.xml.data.primitive.ExpandedName;

public class WsConstants {

	private static final String NS_JMS = "http://www.tibco.com/namespaces/ws/2004/soap/binding/JMS";
	private static final String NS_JNDI = "http://www.tibco.com/namespaces/ws/2004/soap/apis/jndi";

	public static final ExpandedName QN_JMS_BINDING = new ExpandedName(NS_JMS, "binding");
	public static final ExpandedName QN_ATTR_JMS_MESSAGE_FORMAT = new ExpandedName(null, "messageFormat");
	public static final ExpandedName QN_JMS_CONNECTION_FACTORY = new ExpandedName(NS_JMS, "connectionFactory");
	public static final ExpandedName QN_JMS_TARGET_ADDRESS = new ExpandedName(NS_JMS, "targetAddress");
	public static final ExpandedName QN_JNDI_CONTEXT = new ExpandedName(NS_JNDI, "context");
	public static final ExpandedName QN_JNDI_PROPERTY = new ExpandedName(NS_JNDI, "property");
}
