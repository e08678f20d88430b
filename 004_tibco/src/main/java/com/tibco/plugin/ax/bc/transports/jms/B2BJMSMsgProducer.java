package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.plugin.ax.bc.B2BPluginConstants;
import com.tibco.plugin.ax.bc.B2BTracer;
import com.tibco.plugin.ax.bc.B2BaeInfo;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.ObjectMessage;
import javax.jms.Session;

/**
 * Abstract base class to send JMS messages
 * 
 */
public abstract class B2BJMSMsgProducer implements IBCJMSMsgProcessor,
        B2BPluginConstants {

    protected B2BJMSTransport mT;
    protected MessageProducer mSender;
    protected B2BaeInfo mAei;
    protected int mDelivery;
    protected int mAck;
    protected Connection mConn;
    protected Session mSess;
    protected String mDestName;
    protected Destination mDestination;
    protected boolean bReady = false;
    protected B2BTracer mTrace;

    /**
     * Constructor for B2BJMSMsgProducer class
     */
    public B2BJMSMsgProducer() {
        mTrace = B2BTracer.getTracer();
    }

    /**
     * Method to get delivery mode
     */
    public int getDeliveryMode() {
        return mDelivery;
    }

    /**
     * Method to get ack type
     */
    public int getAckMode() {
        return mAck;
    }

    /**
     * Method to get session for JMSMsgProducer
     */
    public Session getSession() {
        return mSess;
    }

    /**
     * Method to get transport for JMSMsgProducer
     */
    public B2BJMSTransport getTransport() {
        return mT;
    }

    /**
     * Method to send JMS message
     */
    public void send(Map msg, String corrid) throws B2BException {
        try {
            // The first send starts the producer lazily, and the subclass init sets bReady.
            if (!bReady) {
                start();
            }
            ObjectMessage m = mSess.createObjectMessage();
            // msg must be a HashMap. Any other Map fails here and is wrapped in B2BException
            // below.
            m.setObject((HashMap) msg);
            // Consumers without a callback select on JMSType equal to the protocol.
            m.setJMSType(mAei.getStandard());
            if (corrid != null) {
                m.setJMSCorrelationID(corrid);
            } else {
                // "global" is the correlation value that non-callback receivers and subscribers
                // select on.
                m.setJMSCorrelationID("global");
            }
            send(m);
        } catch (Exception e) {
            mTrace.error("Error during sending JMS message: " + e.getMessage());
            throw new B2BException("BW-BCPLUGIN-100601", e);
        }
    }

    /**
     * Method to send JMS message, abstract method
     * 
     * @exception Exception
     * 
     */
    public abstract void send(Message msg) throws Exception;

    /**
     * Method to get subject of the message
     */
    public String getSubject() {
        return mDestName;
    }

    /**
     * Method to create preinitialized subject
     */
    protected void preinit() {
        mDestName = mAei.getNeutralSubject();
    }

    /**
     * Method to initialize session
     * 
     * @exception Exception
     */
    protected void init() throws Exception {
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.IBCJMSMsgProcessor#close()
     */
    public void close() throws Exception {
        try {
            if (!bReady) {
                return;
            }
            // Errors below are swallowed. bReady stays true if closing the session fails.
            // Closing the session will automatically take care of the producer
            mSess.close();
            mTrace.debug("JMS Producer is closing on: " + ((isQueue()) ? "[QUEUE] " : "[TOPIC] ") + mDestName);
            bReady = false;
        } catch (Exception e) {
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.IBCJMSMsgProcessor#start()
     */
    public void start() throws B2BException {
        try {
            init();
            // Unlike the consumer, there is no guard here: every call runs init again and replaces
            // the session and sender.
            mTrace.debug("JMS Producer started on: " + ((isQueue()) ? "[QUEUE] " : "[TOPIC] ") + mDestName);
        } catch (Exception e) {
            mTrace.error("Error during startup of JMS producer: "
                    + e.getMessage());
            throw new B2BException(
                    "Producer couldn't start: " + e.getLocalizedMessage());
        }
    }

    /**
     * Method to specify if instance is a JMS producer
     */
    public boolean isProducer() {
        return true;
    }

}
