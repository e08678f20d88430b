// Stand-in for the integration engine's com.tibco.plugin.share.jms.impl.JMSEventContext: the JMS message that started a job.
package com.tibco.plugin.share.jms.impl;

import com.tibco.pe.plugin.EventContext;

import javax.jms.JMSException;
import javax.jms.Message;

public class JMSEventContext extends EventContext {
    private final Message mMessage;

    public JMSEventContext(Message message) {
        mMessage = message;
    }

    public Message getMessage() {
        return mMessage;
    }

    public void confirm() {
        try {
            mMessage.acknowledge();
        } catch (JMSException e) {
        }
    }
}
