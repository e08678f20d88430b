package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BException;
import com.tibco.plugin.ax.bc.B2BPluginConstants;
import com.tibco.plugin.ax.bc.B2BTracer;
import com.tibco.plugin.ax.bc.B2BaeInfo;

import java.util.Iterator;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Session;

/**
 * Abstract base class to receive JMS messages
 * 
 */
public abstract class B2BJMSMsgConsumer implements MessageListener,
        IBCJMSMsgProcessor, B2BPluginConstants {
    /**
     * The transport agent
     */
    protected B2BJMSTransport mT;
    protected MessageConsumer mReceiver;
    protected B2BaeInfo mAei;
    /**
     * Default only; the receiver and subscriber shown switch to CLIENT_ACKNOWLEDGE.
     */
    protected int mAck = Session.AUTO_ACKNOWLEDGE;
    protected Connection mConn;
    protected Session mSess;
    protected String mDestName;
    protected Destination mDestination;
    protected MessageListener mListener;
    /**
     * Set only by a subclass init after the receiver exists. close() does nothing while it is
     * false.
     */
    protected boolean bReady = false;
    /**
     * Appended directly after the base selector, so it must be empty or start with " AND ".
     */
    protected String mSmartSelector = "";
    protected B2BTracer mTrace;

    /**
     * Constructor for B2BJMSMsgConsumer class
     */
    public B2BJMSMsgConsumer() {
        mTrace = B2BTracer.getTracer();
    }

    /**
     * Method to get AEInfo for B2BJMSMsgConsumer instance
     */
    public B2BaeInfo getAeInfo() {
        return mAei;
    }

    /**
     * Method to get acknowledge type
     */
    public int getAckMode() {
        return mAck;
    }

    /**
     * Method to get session for B2BJMSMsgConsumer instance
     */
    public Session getSession() {
        return mSess;
    }

    /**
     * Method to get connection for B2BJMSMsgConsumer instance
     */
    public Connection getConnection() {
        return mConn;
    }

    /**
     * Method to get transport for B2BJMSMsgConsumer instance
     */
    public B2BJMSTransport getTransport() {
        return mT;
    }

    /**
     * Method to listen to the message
     */
    @Override
    public abstract void onMessage(Message msg);

    /**
     * Method to get listener for B2BJMSMsgConsumer instance
     */
    public MessageListener getListener() {
        return mListener;
    }

    /**
     * Method to get subject for the message
     */
    public String getSubject() {
        return mDestName;
    }

    /**
     * Preinitialization method for subject
     */
    protected void preinit() {
        // Needs mAei, so subclasses call it at the end of their constructors.
        mDestName = mAei.getNeutralSubject();
    }

    /**
     * Initialization method for selection
     * 
     * @exception Exception
     */
    protected void init() throws Exception {
        // With no known IDs the selector suffix stays empty. Example: keys "" and "A1" give " AND
        // (smartID IS NULL OR smartID = 'A1')". The order follows the map's key iteration, and the
        // empty key stands for the default route, which has no smartID.
        Map ids = mT.getKnownIDs();
        if (ids == null || ids.isEmpty())
            return;
        StringBuffer log = new StringBuffer();
        StringBuffer exp = new StringBuffer();
        log.append("JMS transport detected routing interest on route(s): ");
        exp.append(" AND (");
        Iterator it = ids.keySet().iterator();
        while (it.hasNext()) {
            String smid = (String) it.next();
            if ("".equals(smid)) {
                exp.append("smartID IS NULL");
            } else {
                exp.append("smartID = '").append(smid).append("'");
            }
            log.append(("".equals(smid)) ? "<default>" : smid);
            if (it.hasNext()) {
                exp.append(" OR ");
                log.append(", ");
            }
        }
        exp.append(")");
        mTrace.debug(log.toString());
        mSmartSelector = exp.toString();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.IBCJMSMsgProcessor#close()
     */
    public void close() throws Exception {
        // Guarded by bReady, so a second call returns at once. Errors are logged, not thrown.
        try {
            if (!bReady)
                return;
            bReady = false;
            // Closing the session will take care of closing the receiver
            // as well
            if (mSess != null) {
                mSess.close();
                mSess = null;
            }
            if (mReceiver != null) {
                try {
                    mReceiver.setMessageListener(null);
                } catch (Exception e) {
                }
            }
            // Cleared even when setting the listener failed.
            mReceiver = null;
            mTrace.debug("JMS Consumer is closing on: " + ((isQueue()) ? "[QUEUE] " : "[TOPIC] ") + mDestName);
        } catch (Exception jmse) {
            mTrace.error(jmse);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.tibco.plugin.ax.bc.transports.jms.IBCJMSMsgProcessor#start()
     */
    public void start() throws B2BException {
        try {
            // mSess is set only by init, so after close() nulls it, start() runs init again.
            if (mSess != null)
                return; // start() has already been called
            init();
            // The listener is attached only here, and only once, so delivery starts after init has
            // built the receiver.
            if (mReceiver != null && mListener != null
                    && mReceiver.getMessageListener() == null) {
                mReceiver.setMessageListener(mListener);
            }
            mTrace.debug("JMS Consumer started on: " + ((isQueue()) ? "[QUEUE] " : "[TOPIC] ") + mDestName);
        } catch (Exception jmse) {
            mTrace.error("Error during startup of JMS consumer: "
                    + jmse.getMessage());
            // Only the message text of the cause is kept.
            throw new B2BException(
                    "Consumer couldn't start: " + jmse.getLocalizedMessage());
        }
    }

    /**
     * Method to specify if instance is a JMS producer
     */
    public boolean isProducer() {
        return false;
    }
}
