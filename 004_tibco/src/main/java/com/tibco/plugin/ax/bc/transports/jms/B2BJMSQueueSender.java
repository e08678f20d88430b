/*
 * Sends messages to a JMS queue. The constructor takes the queue connection and stores the
 * delivery and acknowledge modes. The base start calls init, which the base send triggers while
 * bReady is false; init opens a non-transacted session, resolves the queue and creates the sender.
 */
package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BaeInfo;

import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;

/**
 * Class used for JMS Queue senders
 * 
 */
public class B2BJMSQueueSender extends B2BJMSMsgProducer {

    /**
     * Constructor class for B2BJMSQueueSender 
     */
    public B2BJMSQueueSender(B2BJMSTransport t, B2BaeInfo aei, int delivery, int ack) throws Exception {
        super();
        mT = t;
        mConn = t.getQueueConnection();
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
        mSess = ((QueueConnection) mConn).createQueueSession(false, mAck);
        mDestination = mT.createDestination(mSess, mDestName);
        mSender = ((QueueSession) mSess).createSender((Queue) mDestination);
        super.init();
        // Set after the sender exists, so the base send stops calling start.
        bReady = true;
    }

    public void close() throws Exception {
        if ( mSender != null ) {
            // The sender closes before the base close ends the session.
            mSender.close();
        }
        super.close();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgProducer#send(javax.jms.Message)
     */
    public void send(Message m) throws Exception {
        // Uses the stored delivery mode and a fixed priority of 3 on the JMS 0 to 9 scale, where 4
        // is the default, with no expiry.
        mSender.send(m, mDelivery, 3, Message.DEFAULT_TIME_TO_LIVE);
    }

    /**
     * Method to identify Queue type
     */
    public boolean isQueue() {
        return true;
    }

}
