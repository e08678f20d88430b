// Stand-in for the integration engine's com.tibco.plugin.share.jms.impl.JMSDataConstants: the element names of JMS activity data.
package com.tibco.plugin.share.jms.impl;

import com.tibco.xml.data.primitive.ExpandedName;

public interface JMSDataConstants {
    ExpandedName JMS_HEADERS_EN = ExpandedName.makeName("JMSHeaders");
    ExpandedName JMS_HEADER_CORRELATION_ID_EN = ExpandedName.makeName("JMSCorrelationID");
    ExpandedName JMS_HEADER_TYPE_EN = ExpandedName.makeName("JMSType");
    ExpandedName JMS_HEADER_DELIVERY_MODE_EN = ExpandedName.makeName("JMSDeliveryMode");
}
