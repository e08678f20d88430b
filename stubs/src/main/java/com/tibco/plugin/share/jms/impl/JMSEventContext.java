// Stand-in for the host class com.tibco.plugin.share.jms.impl.JMSEventContext.
package com.tibco.plugin.share.jms.impl;

public class JMSEventContext {
}
