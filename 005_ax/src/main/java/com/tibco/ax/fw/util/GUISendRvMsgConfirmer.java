package com.tibco.ax.fw.util;

import com.tibco.tibrv.TibrvListener;
import com.tibco.tibrv.TibrvMsg;
import com.tibco.tibrv.TibrvMsgCallback;
import com.tibco.tibrv.TibrvTimer;
import com.tibco.tibrv.TibrvTimerCallback;

/**
 * Both callbacks run on the thread calling queue.dispatch(), so the plain fields need no
 * synchronization.
 */
class GUISendRvMsgConfirmer implements TibrvMsgCallback, TibrvTimerCallback
{
    /**
     * Cleared only by the timer.
     */
    boolean waiting = true;
    /**
     * Set by any reply, whatever it contains.
     */
    boolean msgSent = false;

    public void onTimer(TibrvTimer timer)
    {
        // The time-out period has elapsed; stop waiting for a response.
        waiting = false;
    }

    public void onMsg(TibrvListener listener, TibrvMsg message)
    {
        // A response message arrived on the reply inbox.
        msgSent = true;
    }
}
