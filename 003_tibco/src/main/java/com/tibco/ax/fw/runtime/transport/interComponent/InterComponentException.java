package com.tibco.ax.fw.runtime.transport.interComponent;

import com.tibco.ax.fw.runtime.transport.RuntimeTransportException;

public class InterComponentException extends RuntimeTransportException {
  
  static final long serialVersionUID = -2961865311422900287L;

  /**
    * Constructor for Inter Component Exception.
    * @param errorCode error code
    * @param errorMsg error message 
    * @param cause original cause
    */
  public InterComponentException (String errorCode, String errorMsg, 
                          Throwable cause) {
    
    super (errorCode, errorMsg, cause) ;
  }

  /**
    * Constructor for Inter Component Exception.
    * @param errorMsg error message 
    * @param cause original cause
    */
  public InterComponentException (String errorMsg, 
                          Throwable cause) {
    
    super ("TRANSPORT_ERROR", errorMsg, cause) ;
  }

  /**
    * Constructor for Inter Component Exception.
    * @param errorCode error code
    * @param errorMsg error message 
    */
  public InterComponentException (String errorCode, String errorMsg) {
    super (errorCode, errorMsg) ;                
  }

  /**
    * Constructor for Inter Component Exception.
    * @param errorMsg error message 
    */
  public InterComponentException (String errorMsg) {
    super (errorMsg) ;                
  }
}
