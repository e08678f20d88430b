/*
 * Contract for CAQH SOAP processors, which share the envelope constants: validate an envelope
 * element, report real-time mode, expose the parsed request object, build an outbound request and
 * check configuration.
 */
package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.ICAQHEnvelopeConstants;
import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.util.BufferedFileInputStream;

import javax.xml.soap.SOAPElement;

public interface ICAQHSOAPProcessor
  extends
    ICAQHEnvelopeConstants
{
  void validate(SOAPElement msg)
    throws Exception;
  
  boolean isRealTimeRequest();
  
  ICAQHSOAPRequestObject getRequestObject();
  
  BufferedFileInputStream createSOAPRequest(Object content)
    throws Exception;
  
  void checkConfiguration();
}
