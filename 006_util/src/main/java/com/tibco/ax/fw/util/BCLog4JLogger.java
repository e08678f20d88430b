/*
 * A log4j Logger subclass whose static lookups pass a shared BCLog4JFactory to Logger.getLogger,
 * so that factory creates any logger not yet registered.
 */
package com.tibco.ax.fw.util;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

public class BCLog4JLogger extends Logger
{
    public BCLog4JLogger(String name)
    {
        super(name);
    }

    public static Category getInstance(String s)
    {
        return Logger.getLogger(s, sFactory);
    }

    public static Logger getLogger(String s)
    {
        return Logger.getLogger(s, sFactory);
    }

    private static BCLog4JFactory sFactory = new BCLog4JFactory();

    /**
     * Holds this class's fully qualified name followed by a trailing dot.
     */
    public static String FQCN = (new StringBuilder(BCLog4JLogger.class.getName())).append(".").toString();

}
