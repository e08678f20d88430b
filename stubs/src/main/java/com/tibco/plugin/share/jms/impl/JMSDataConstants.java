// Stand-in for the host class com.tibco.plugin.share.jms.impl.JMSDataConstants.
package com.tibco.plugin.share.jms.impl;

public interface JMSDataConstants {
}
