/*
 * Wraps one incoming JMS or TibrvEventData message as a process EventContext, so confirm forwards
 * to whichever message it holds.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.pe.plugin.EventContext;
import com.tibco.plugin.ax.bc.transports.jms.JMSEventData;

class B2BEventContext extends EventContext
{
    public B2BEventContext (TibrvEventData med) { mRvData = med; }
    public B2BEventContext (JMSEventData med)   { mJMSData = med; }

    public void confirm () 
    {
        // Each constructor sets one field, so one branch runs; any Throwable is printed and
        // swallowed, never reaching the caller.
        try
        {
            if (mRvData != null) mRvData.confirm();
            else if (mJMSData != null) mJMSData.confirm();
        }
        catch (Throwable e){e.printStackTrace();}
    }

    /////////////////////////////////////////////////////////////
    //
    // fields
    //
    /////////////////////////////////////////////////////////////
    protected TibrvEventData mRvData;
    protected JMSEventData mJMSData;
}
