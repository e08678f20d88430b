/*
 * Listens for JMS object messages and hands each one, wrapped in JMSEventData, to a B2BCB
 * callback. B2BJMSQueueReceiver reads its filter value to build a correlation-ID selector. One
 * instance pairs with the queue receiver given through setJMSConsumer. onMessage logs header
 * details at debug level, dispatches, and acknowledges only in autoack mode. close releases the AE
 * info and closes the receiver when forced or autoacking, then closes the callback.
 */
package com.tibco.plugin.ax.bc.transports.jms;

import com.tibco.plugin.ax.bc.B2BCB;
import com.tibco.plugin.ax.bc.B2BEventSource;
import com.tibco.plugin.ax.bc.B2BPluginConstants;
import com.tibco.plugin.ax.bc.B2BTracer;
import com.tibco.plugin.ax.bc.B2BaeInfo;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Queue;
import javax.jms.Topic;

/**
 * 
 * This class is a "special" JMS Callback, able to receive a response message
 * 
 */

public class BCJMSCallback implements MessageListener, B2BPluginConstants {
    private String mFilterField;
    /**
     * Becomes the JMSCorrelationID that the paired queue receiver selects on.
     */
    private String mFilterValue;
    private B2BCB mBcCallback;
    private B2BaeInfo mAeinfo;
    private B2BJMSQueueReceiver mJMSCons;
    /**
     * False by default, so onMessage leaves acknowledgement to others.
     */
    private boolean mAutoack = false;

    private B2BTracer mTrace;

    public BCJMSCallback(String ffield, String fvalue, B2BCB bccb,
            B2BaeInfo aeinfo) {
        mTrace = B2BTracer.getTracer();

        mFilterField = ffield;
        mFilterValue = fvalue;
        mBcCallback = bccb;
        mAeinfo = aeinfo;
        // For a smart event source this changes the aeinfo object passed in, switching it to the
        // source's smart ID.
        if ( bccb instanceof B2BEventSource ) {
            B2BEventSource evt = ( B2BEventSource ) bccb;
            if ( evt.isSmart() ) {
                mAeinfo.makeSmart( evt.getSmartID() );
            }
        }
    }

    /**
     * Get the subject this message comes on
     * 
     * @return the neutral subject of the AE info
     */
    public String getSubject() {
        return mAeinfo.getNeutralSubject();
    }

    public String getFField() {
        return mFilterField;
    }

    public String getFValue() {
        return mFilterValue;
    }

    public B2BCB getBCCB() {
        return mBcCallback;
    }

    public B2BaeInfo getAeInfo() {
        return mAeinfo;
    }

    public void setJMSConsumer(B2BJMSQueueReceiver qr) {
        this.mJMSCons = qr;
    }

    protected void setAutoack(boolean auto) {
        mAutoack = auto;
    }

    protected boolean isAutoack() {
        return mAutoack;
    }

    /**
     * Closes the callback and, if forced or auto-acknowledging, its receiver
     * 
     * @param force
     */
    public void close(boolean force) {
        try {
            mAeinfo = null;
            // Without force or autoack the receiver stays open for whoever owns it.
            if ((force || isAutoack()) && mJMSCons != null) {
                mJMSCons.close();
            }
            if (mBcCallback != null) {
                mBcCallback.close();
            }
        } catch (Exception e) {
            // just to be sure
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.jms.MessageListener#onMessage(javax.jms.Message)
     */
    public void onMessage(Message msg) {
        try {
            Destination d = msg.getJMSDestination();
            // Gets the destination name for logging; any destination that is not a Queue is read
            // as a Topic.
            String sub = (d instanceof Queue) ? ((Queue)d).getQueueName() : ((Topic)d).getTopicName();
            if (msg instanceof ObjectMessage) {
                // The header is built only at debug level, which avoids string work otherwise.
                if (mTrace.isDebug()) {
                    String header = "Protocol: " + msg.getJMSType()
                            + ", " + "Operation: "
                            + msg.getStringProperty("operationID")
                            + ", " + "Correlation: "
                            + msg.getJMSCorrelationID()
                            + ", " + "Smart ID: "
                            + msg.getStringProperty("smartID");
                    mTrace.debug("Message received on destination '" + sub
                            + "' with id '" + msg.hashCode() + "': " + header);
                    mTrace.debug("|-- content for id '" + msg.hashCode() + "': " + msg);
                }
                // The event carries the paired receiver, the message and the AE subject.
                JMSEventData evd = new JMSEventData(mJMSCons, msg, getSubject());
                mBcCallback.onMsg(evd);
                if ( mTrace.isDebug() ) {
                    mTrace.debug("Message dispatched successfully with id '" + msg.hashCode() + "'.");
                }
                // Acknowledges only after dispatch succeeds; a JMSException from onMsg skips
                // acknowledgement. In client mode this acknowledges every message consumed by the
                // session so far.
                if (isAutoack()) {
                    msg.acknowledge();
                }
            } else {
                // Messages that are not object messages are logged and dropped without
                // acknowledgement.
                mTrace.debug("Incorrect JMS message type received: " + msg.getClass().getName());
                return;
            }
        } catch (JMSException e) {
            mTrace.error("Failed to process JMS message: " + e);
        }
    }

}
