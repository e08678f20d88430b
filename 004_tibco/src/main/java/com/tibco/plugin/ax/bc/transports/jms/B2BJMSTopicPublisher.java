/*
 * Publishes messages to a JMS topic. The constructor takes the topic connection and stores the
 * delivery and acknowledge modes. The base send starts the publisher while bReady is false, and
 * init opens a non-transacted session, resolves the topic and creates the publisher.
 */
package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BaeInfo;

import javax.jms.Message;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Class for JMS Topic publishers
 * 
 */
public class B2BJMSTopicPublisher extends B2BJMSMsgProducer {

    /**
     * Constructor for B2BJMSTopicPublisher class
     */
    public B2BJMSTopicPublisher(B2BJMSTransport t, B2BaeInfo aei, int delivery, int ack) throws Exception {
        super();
        mT = t;
        mConn = t.getTopicConnection();
        mAei = aei;
        mDelivery = delivery;
        mAck = ack;
        preinit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgProducer#init()
     */
    @Override
    protected void init() throws Exception {
        // Non-transacted session using the caller's acknowledge mode.
        mSess = ((TopicConnection) mConn).createTopicSession(false, mAck);
        mDestination = mT.createDestination(mSess, mDestName);
        mSender = ((TopicSession) mSess).createPublisher((Topic) mDestination);
        super.init();
        // Set after the publisher exists, so the base send stops calling start.
        bReady = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgProducer#send(javax.jms.Message)
     */
    public void send(Message m) throws Exception {
        // Uses the stored delivery mode and a fixed priority of 3 with no expiry.
        mSender.send(m, mDelivery, 3, Message.DEFAULT_TIME_TO_LIVE);
    }

    public void close() throws Exception {
        if ( mSender!=null ) {
            // The publisher closes before the base close ends the session.
            mSender.close();
        }
        super.close();
    }

    /**
     * return always false for reporting on a "Topic"
     */
    public boolean isQueue() {
        return false;
    }
}
