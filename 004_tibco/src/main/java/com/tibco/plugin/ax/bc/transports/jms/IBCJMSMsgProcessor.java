/*
 * Common contract for the queue and topic senders and receivers: lifecycle, subject, session,
 * acknowledge mode and direction and destination flags.
 */
package com.tibco.plugin.ax.bc.transports.jms;

import javax.jms.Session;

/**
 * Common interface of JMS senders and receivers
 * 
 */
public interface IBCJMSMsgProcessor {
    public String getSubject();

    public void close() throws Exception;

    public void start() throws Exception;

    public Session getSession();

    public int getAckMode();

    public boolean isProducer();

    public boolean isQueue();
    
}
