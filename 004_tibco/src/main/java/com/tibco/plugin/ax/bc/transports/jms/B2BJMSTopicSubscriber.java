/*
 * Subscribes to a JMS topic in client-acknowledge mode, durably when a durable name is given. The
 * base start calls init, which builds the smart-ID clause, opens a topic session and creates a
 * subscriber. The subscriber selects global messages of the transport's protocol. The base start
 * then attaches the listener, and close shuts the subscriber before the base close ends the
 * session.
 */
package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BaeInfo;

import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * Class for JMS Topic subscribers
 * 
 */
public class B2BJMSTopicSubscriber extends B2BJMSMsgConsumer {

    /**
     * Durable name
     */
    private String mDurableName = null;

    /**
     * Constructor for B2BJMSTopicSubscriber class
     */
    public B2BJMSTopicSubscriber(B2BJMSTransport t, B2BaeInfo aei, MessageListener listener, String durablename)
            throws Exception {
        super();
        mT = t;
        mConn = t.getTopicConnection();
        mAei = aei;
        mAck = Session.CLIENT_ACKNOWLEDGE;
        mListener = listener;
        if (durablename != null) {
            // Joins the given name and the subject, so name sub with subject a.b gives sub-a.b,
            // one subscription per subject.
            mDurableName = durablename + "-" + aei.getNeutralSubject();
        }
        this.preinit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgConsumer#init()
     */
    @Override
    protected void init() throws Exception {
        // Runs first so that mSmartSelector is ready to append to the selector.
        super.init();
        mSess = ((TopicConnection) mConn).createTopicSession(false, mAck);
        try {
            mDestination = mT.createDestination(mSess, mDestName);
            String sel = "JMSCorrelationID = 'global' AND JMSType = '" + mT.getProtocol() + "'" + mSmartSelector;
            // The false noLocal flag means messages published on this same connection are still
            // delivered.
            mReceiver = (mDurableName != null) ? mSess.createDurableSubscriber((Topic) mDestination, mDurableName, sel,
                    false) : (MessageConsumer) ((TopicSession) mSess).createSubscriber((Topic) mDestination, sel, false);
        } catch (Exception e) {
            // The partial session is closed and nulled so a later start can retry, and then the
            // original error is rethrown.
            try {
                mSess.close();
            }
            catch ( Exception ce ) {
                mTrace.error(ce);
            }
            mSess = null;
            throw e;
        }
        bReady = true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgConsumer#onMessage(javax.jms.
     * Message)
     */
    public void onMessage(Message msg) {
    }

    public void close() throws Exception {
        // Subscriber errors are logged, not thrown, so the base close still runs.
        if ( mReceiver!=null ) {
            try {
                mReceiver.close();
            }
            catch ( Exception e ) {
                mTrace.error(e);
            }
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
