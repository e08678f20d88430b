/*
 * A B2BException subtype with a message-only constructor and a message-plus-cause constructor.
 */
package com.tibco.ax.fw.util.cfgix;

import com.tibco.ax.fw.util.B2BException;

public class UpgradeException extends B2BException
{

    public UpgradeException(String msg)
    {
        super(msg);
    }

    public UpgradeException(String msg, Exception e)
    {
        super(msg, e);
    }

}
