package com.tibco.ax.fw.runtime.bcws.impl;

import com.tibco.ax.fw.soap.SOAP;

import java.util.List;

/**
 * Plain holder for IBWSCallback. Every field starts as null or false until its setter is called,
 * and each getter returns exactly what was set.
 */
public final class IBWSMsgCallbackHandler implements IBWSCallback {
    private transient SOAP mSOAP = null;

    private transient BCWsException mLastException = null;

    private transient String      mSoapAction;

    private transient List      mSchemaList;

    private transient List      mMessageList;

    private transient IBAbstractWSHandler.ESOAPStatus mSOAPStatus;

    /**
     * Defaults to false, so a handler never given setWSStreamBased(true) is read through
     * getSOAP().
     */
    private transient boolean bIsStream = false;

    private transient IBCWSXMLStreamWrapper mStream;

    public BCWsException getBCWSException() {
        return mLastException;
    }

    public void setBCWSException(BCWsException aException) {
        mLastException = aException;
    }

    /**
     * @return the message list.
     */
    public List getMessageList() {
        return mMessageList;
    }

    /**
     * @param aMsg the message list.
     */
    public void setMessageList(List aMsg) {
        // The list is kept by reference, so later changes the caller makes to it are visible here.
        mMessageList = aMsg;
    }

    /**
     * @return the SOAPAction.
     */
    public String getSOAPAction() {
        return mSoapAction;
    }

    /**
     * @param aSOAPAction    string the message SOAPAction.
     */
    public void setSOAPAction(String aSOAPAction) {
        mSoapAction = aSOAPAction;
    }

    /**
     * @return SOAP object that contains the SOAP message.
     */
    public SOAP getSOAP() {

        return mSOAP;
    }

    /**
     * @param aSOAP SOAP object that contains the SOAP message.
     */
    public void setSOAP(SOAP aSOAP) {
        mSOAP = aSOAP;
    }

    /**
     * @return the schema list.
     */
    public List getSchemaList() {
        return mSchemaList;
    }

    /**
     * @param aSchList the schema list.
     */
    public void setSchemaList(List aSchList) {
        mSchemaList = aSchList;
    }

    public IBAbstractWSHandler.ESOAPStatus getSOAPStatus() {
        return mSOAPStatus;
    }

    public void setSOAPStatus(IBAbstractWSHandler.ESOAPStatus soapStatus) {
        mSOAPStatus = soapStatus;
    }

    public IBCWSXMLStreamWrapper getStreamWrapper() {
        return mStream;
    }

    /**
     * Only read when the handler is stream based; set it together with setWSStreamBased(true).
     */
    public void setStreamWrapper(IBCWSXMLStreamWrapper stream) {
        mStream = stream;
    }

    public boolean isWSStreamBased() {
        return bIsStream;
    }

    public void setWSStreamBased(boolean isStream) {
        bIsStream = isStream;
    }
}
