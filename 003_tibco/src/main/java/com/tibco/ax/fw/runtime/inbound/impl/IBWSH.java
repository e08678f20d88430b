/*
 * Contract for inbound web-service handlers, extending IBMSH with SOAP support. Implementations
 * build SOAP faults, whole-message or header-specific, from a BCWsException. They validate the
 * header and body text against a callback in a given mode and package the response as a SyncReply.
 * doTransportAuth tells whether authentication happens at the transport level.
 */
package com.tibco.ax.fw.runtime.inbound.impl;

import com.tibco.ax.fw.runtime.bcws.impl.BCWsException;
import com.tibco.ax.fw.runtime.bcws.impl.IBWSCallback;
import com.tibco.ax.fw.runtime.impl.SyncReply;
import com.tibco.ax.fw.util.BCTrace;

import javax.xml.soap.SOAPMessage;

public abstract interface IBWSH
  extends IBMSH
{
  public abstract SOAPMessage createSOAPFault();
  
  public abstract SOAPMessage createSOAPFault(BCWsException exception);
  
  public abstract SOAPMessage createSOAPHeaderFault(BCWsException exception);
  
  public abstract boolean validateSOAPHeader(IBWSCallback callback, String value, int mode, BCTrace trace)
    throws BCWsException;
  
  public abstract boolean validateSOAPBody(IBWSCallback callback, String value, int mode, BCTrace trace)
    throws BCWsException;
  
  public abstract SyncReply packageResponse(IBWSCallback callback, String value, int mode, BCTrace trace)
    throws BCWsException;
  
  public abstract boolean doTransportAuth();
}
