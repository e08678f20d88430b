package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.runtime.inbound.impl.IBWSH;

import javax.wsdl.BindingOperation;
import javax.wsdl.Definition;

/**
 * This interface provides method for getting the a HTTPService handler
 * for a given endpoint.
 *  
 * Also provide other access to WSDL Definition and binding operation
 *
 */
public interface IBCWSDLHolder {
  /**
   * @return HTTPService handler.
   */
  public IBWSH getServiceHandler(ClassLoader loader) throws BCWsException;

  /**
   * for EJB BWSH 
   * @param paramType
   * @param param
   */
  public IBWSH getServiceHandler(Class[] paramType,
                                 Object[] param,
                                 ClassLoader loader) throws BCWsException;

  /**
   * @return the WSDL definition object instance. 
   */
  public Definition getWSDLDefinition(ClassLoader loader) throws BCWsException;

  /**
   * @param soapaction
   * @return the BINDING Operation of the given action
   */
  public BindingOperation getBindOp(String soapaction);
  
  /**
   * @param action 
   * @return boolean to represent wether the given action belongs to it
   */
  public boolean IsActionAvailable(String action);

  /**
   * @param endPointName 
   * initialize the holder for the given endpoingName 
   */
  public void initializeClass(String endPointName,ClassLoader loader) throws BCWsException;

}
