/*
 * Exception for duplicates that adds no state and passes message and cause straight to MException
 * through four constructors.
 */
package com.tibco.ax.fw.model;

public class MDuplicateException extends MException
{
  public MDuplicateException()
  {
  }
  
  public MDuplicateException(String message)
  {
    super(message);
  }
  
  public MDuplicateException(Throwable cause)
  {
    super(cause);
  }
  
  public MDuplicateException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
