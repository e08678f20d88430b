/*
 * Log4j2 file appender that hands its name, filter, layout and flag unchanged to BWLogFileAppender
 * and forwards each event to it, adding no behaviour of its own.
 */
package com.tibco.ax.fw.util;

import com.tibco.customappender.BWLogFileAppender;

import java.io.Serializable;

import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.Layout;
import org.apache.logging.log4j.core.LogEvent;

public class BCLogFileAppender extends BWLogFileAppender {
    public BCLogFileAppender(String paramString, Filter paramFilter, Layout<? extends Serializable> paramLayout, boolean paramBoolean) {
        super(paramString, paramFilter, (Layout) paramLayout, paramBoolean);
    }

    @Override
    public void append(LogEvent event) {
        super.append(event);
    }
}
