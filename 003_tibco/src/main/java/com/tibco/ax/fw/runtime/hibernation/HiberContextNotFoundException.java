package com.tibco.ax.fw.runtime.hibernation;

/**
 * HiberContextNotFoundException is thrown when hibernation context specified in certain hibernation method is not found.
 */
public class HiberContextNotFoundException extends HibernationException

  {
    /**
     * Constructor
     * @param text the exception message
     * @param resp the exception HiberResponse
     */
    public HiberContextNotFoundException(String text, HiberResponse resp)
      {
        // The response is kept alongside the message, so callers can see which request had no
        // context.
        super(text, resp);
      }
  }
