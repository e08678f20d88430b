/*
 * Callback receiving JMS or TibrvEventData messages through overloaded onMsg, with close.
 */
package com.tibco.plugin.ax.bc;

import com.tibco.plugin.ax.bc.transports.jms.JMSEventData;

public interface B2BCB
{
    void onMsg (JMSEventData m);
    void onMsg (TibrvEventData m);

    void close ();
}
