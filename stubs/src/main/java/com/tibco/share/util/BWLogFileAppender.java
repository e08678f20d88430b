// Stand-in for the host's log file appender (com.tibco.share.util.BWLogFileAppender), handing on to the log4j rolling file appender.
package com.tibco.share.util;

import org.apache.log4j.RollingFileAppender;

public class BWLogFileAppender extends RollingFileAppender {
}
