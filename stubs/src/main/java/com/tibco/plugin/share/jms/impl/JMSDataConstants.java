// Stand-in for the integration engine's com.tibco.plugin.share.jms.impl.JMSDataConstants: the element names of JMS activity data.
package com.tibco.plugin.share.jms.impl;

import com.tibco.xml.data.primitive.ExpandedName;

public interface JMSDataConstants {
    ExpandedName JMS_HEADERS_EN = ExpandedName.makeName("JMSHeaders");
    ExpandedName JMS_HEADER_CORRELATION_ID_EN = ExpandedName.makeName("JMSCorrelationID");
    ExpandedName JMS_HEADER_TYPE_EN = ExpandedName.makeName("JMSType");
    ExpandedName JMS_HEADER_DELIVERY_MODE_EN = ExpandedName.makeName("JMSDeliveryMode");
    ExpandedName JMS_HEADER_DESTINATION_EN = ExpandedName.makeName("JMSDestination");
    ExpandedName JMS_HEADER_EXPIRATION_EN = ExpandedName.makeName("JMSExpiration");
    ExpandedName JMS_HEADER_PRIORITY_EN = ExpandedName.makeName("JMSPriority");
    ExpandedName JMS_HEADER_REPLY_TO_EN = ExpandedName.makeName("JMSReplyTo");
    ExpandedName JMS_USER_PROPERTIES_EN = ExpandedName.makeName("UserProperties");
}
