package com.tibco.plugin.ax.bc;

import com.tibco.tibrv.TibrvCmMsg;
import com.tibco.tibrv.TibrvCmTransport;
import com.tibco.tibrv.TibrvException;
import com.tibco.tibrv.TibrvMsg;

/**
 * Publishes messages for a given AE message info over a transport.
 * <p>
 */
class BCMessagePub implements B2BPluginConstants {

    /*
     ** This is the normal constructor
     */
    public BCMessagePub (B2BaeInfo msgInfo, B2BTransport tx) throws B2BException {

        mTX = tx;
        mMsgInfo = msgInfo;


        // Listeners are added for the subject as it is at construction. Each send reads the
        // subject again, so a smart ID set later is used only by send.
        checkPreRegs ();
    }

    /**
     * Register the preregistered CM listeners, immediate
     *
     */
    protected void checkPreRegs () throws B2BException {

        // Non-CM transports need no listener registration.
        if (mTX.getPub () instanceof TibrvCmTransport) {

            TibrvCmTransport cm = null;

            try {

                cm = (TibrvCmTransport) mTX.getPub ();
                if (cm == null) {
                    mTX.getTracer ().debug ("RVCM transport is missing.");
                }
                /*
                 ** If a CM transport is actually used, each preregistered
                 ** listener is added for this message's subject
                 */
                for (int j = 0; j < mTX.getPreregs ().length; j++) {
                    cm.addListener ((String) mTX.getPreregs ()[ j ], mMsgInfo.getSubject ());
                }

            } catch (TibrvException e) {
                mTX.getTracer ().debug ("Error during adding CM listener for '"
                        + mMsgInfo.getSubject () + "': " + e.getMessage ());
                /*
                 * Release this resource
                 */
                mTX.getTracer ().debug ("Releasing CM Transport...");
                // On failure the transport taken from mTX is destroyed before the wrapped
                // exception is thrown.
                cm.destroy ();
                throw new B2BException ("BW-BCPLUGIN-100601", e);
            }
        }
    }

    /**
     * Sends the message on this message info's subject.
     */
    protected void send (TibrvMsg msg) throws B2BException {

        // A null message is ignored without an error.
        if (null == msg) {
            return;
        }
        try {

            msg.setSendSubject (mMsgInfo.getSubject ());

            if (mTX.getPub () instanceof TibrvCmTransport) {
                // The time limit applies only to CM transports.
                TibrvCmMsg.setTimeLimit (msg, mTX.getTimeLimit ());
            }
            mTX.getPub ().send (msg);

        } catch (TibrvException e) {
            throw new B2BException ("BW-BCPLUGIN-100601", e);
        }
    }


    /**
     ** Fields
     */
    protected B2BaeInfo mMsgInfo;
    protected B2BTransport mTX;
}
