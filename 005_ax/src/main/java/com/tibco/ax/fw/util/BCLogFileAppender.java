package com.tibco.ax.fw.util;

import com.tibco.share.util.BWLogFileAppender;

import org.apache.log4j.spi.LoggingEvent;

/**
 * This is a file appender implementation. It delegates to {@link BWLogFileAppender}.
 * 
 */
public class BCLogFileAppender extends BWLogFileAppender {
  /**
   * Both overrides only delegate to BWLogFileAppender.
   */
  @Override
  public void append(LoggingEvent event) {
    super.append(event);
  }

  @Override
  public void activateOptions() {
    super.activateOptions();
  }
}
