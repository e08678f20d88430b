/*
 * Receives JMS queue messages for one subject in client-acknowledge mode. The constructor takes
 * the queue connection from the transport, and preinit sets the destination name. The base start
 * calls init, which opens a session, resolves the queue and creates a selector-filtered receiver;
 * start then attaches the listener. A BCJMSCallback listener selects only its own correlation
 * value, while any other listener selects global messages of the transport's protocol plus the
 * route clause.
 */
package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.plugin.ax.bc.B2BaeInfo;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSession;
import javax.jms.Session;

/**
 * Class for JMS Queue receiver
 * 
 */
public class B2BJMSQueueReceiver extends B2BJMSMsgConsumer {

    /**
     *  Constructor for B2BJMSQueueReceiver class
     */
    public B2BJMSQueueReceiver(B2BJMSTransport t, B2BaeInfo aei, MessageListener listener) throws B2BException {
        super();
        mT = t;
        mConn = t.getQueueConnection();
        mAei = aei;
        // Messages count as acknowledged only when code calls acknowledge, such as BCJMSCallback
        // in autoack mode.
        mAck = Session.CLIENT_ACKNOWLEDGE;
        mListener = listener;
        this.preinit();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgConsumer#init()
     */
    @Override
    protected void init() throws B2BException {
        try {
            // Only general receivers build the smart-ID clause, because the reply selector does
            // not use it.
            if (!(mListener instanceof BCJMSCallback)) {
                super.init();
            }
            mSess = ((QueueConnection) mConn).createQueueSession(false, mAck);
            mDestination = mT.createDestination(mSess, mDestName);
            String sel = null;
            if (mListener instanceof BCJMSCallback) {
                String fv = ((BCJMSCallback) mListener).getFValue();
                // A null or empty value becomes none, so the selector reads JMSCorrelationID =
                // 'none'.
                fv = ( fv==null || fv.equals("") ) ? "none" : fv;
                sel = "JMSCorrelationID = '" + fv + "'";
            } else {
                // For example, protocol P with one route r1 gives JMSCorrelationID = 'global' AND
                // JMSType = 'P' AND (smartID = 'r1').
                sel = "JMSCorrelationID = 'global' AND JMSType = '" + mT.getProtocol() + "'" + mSmartSelector;
            }
            mReceiver = ((QueueSession) mSess).createReceiver((Queue) mDestination, sel);
            // Set only once the receiver exists; the base close returns early while this is false.
            bReady = true;
        } catch (Exception e) {
            // Closing and nulling the partial session means a later start call runs init again
            // instead of returning at its mSess check.
            if ( mSess!=null ) {
                try {
                    mSess.close();
                }
                catch ( Exception ce ) {
                    mTrace.error(ce);
                }
                mSess = null;
            }
            throw new B2BException("Error in initializing JMS receiver: " + e.getMessage());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message msg) {
        mTrace.debug("Received JMS message: " + msg);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.B2BJMSMsgConsumer#close()
     */
    public void close() throws Exception {
        // Receiver errors are logged, not thrown, so the base close still runs.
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
     * return always true for reporting on a "Queue"
     */
    public boolean isQueue() {
        return true;
    }
}
