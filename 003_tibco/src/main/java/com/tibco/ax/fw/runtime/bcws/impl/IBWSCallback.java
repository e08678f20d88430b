package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.soap.SOAP;

import java.util.List;

/**
 * Carries the state of one SOAP message through processing: its content, SOAPAction, processing
 * status and the last exception.
 */
public interface IBWSCallback {

    /**
     * @return the message list.
     */
    public List getMessageList();

    /**
     * @return the schema list.
     */
    public List getSchemaList();

    /**
     * @return the SOAP.
     */
    public SOAP getSOAP();

    /**
     * @return the SOAPAction.
     */
    public String getSOAPAction();

    /**
     * @return the last Exception occurred on processing the SOAP Message.
     */
    public BCWsException getBCWSException();

    /**
     * @param exception Setting the exception that occurred on processing the SOAP Message
     */
    public void setBCWSException(BCWsException exception);

    /**
     * @return the SOAP processing status.
     */
    public IBAbstractWSHandler.ESOAPStatus getSOAPStatus();

    /**
     * @param status the SOAP processing status
     */
    public void setSOAPStatus(IBAbstractWSHandler.ESOAPStatus status);

    /**
     * When true, the message is streamed and callers read headers through getStreamWrapper()
     * instead of getSOAP().
     */
    public boolean isWSStreamBased();

    public IBCWSXMLStreamWrapper getStreamWrapper();

}
