package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.runtime.impl.TransactionContext;

import java.io.Serializable;

/**
 * Simple container for common transaction context objects representing the
 * current state of a conversation.
 */
public class IBTransactionContext extends TransactionContext implements
        Serializable {

    /**
     * Changing this value breaks deserialization of contexts serialized with the current one.
     */
    static final long serialVersionUID = 7661528474633795982L;

    /* Valid States */
    /**
     * Processing the inbound data - unpackaging, verification, sanity checks
     * etc.
     */
    public static final int STATE_REQ_MSH_PROCESSING = 3;

    /**
     * Processing the inbound data - unpackaging, verification, sanity checks
     * etc.
     */
    public static final int STATE_REQ_BMH_PROCESSING = 4;

    /**
     * Processing the sync ack data - unpackaging, verification, sanity checks
     * etc.
     */
    public static final int STATE_ACK_MSH_PROCESSING = 3;

    /**
     * Processing the sync ack - unpackaging, verification, sanity checks etc.
     */
    public static final int STATE_ACK_BMH_PROCESSING = 4;

    /**
     * Processing the response data - unpackaging, verification, sync response
     * message handling and bo
     */
    public static final int STATE_RESP_MSH_PROCESSING = 3;

    /**
     * Processing the response data - unpackaging, verification, sync response
     * message handling, bo handling, sync response binary processing
     */
    public static final int STATE_RESP_BMH_PROCESSING = 4;

    /**
     * Messages that are passed up to BOs
     */
    public static final int STATE_REQ_TO_BO = 5;

    /**
     * current application level transaction context state
     */
    private String mState;

    /**
     * Construct and initialise the context.
     */
    public IBTransactionContext(String protocolName) {
        // State starts as null until setState is called.
        super(protocolName);
    }

    /**
     * Get the state.
     */
    public String getState() {
        // The state is a String, separate from the int STATE_ constants. The REQ, ACK and RESP
        // phases share the values 3 and 4, so those values alone do not tell the phases apart.
        return mState;
    }

    /**
     * Set the state.
     */
    public void setState(String state) {
        this.mState = state;
    }
}
