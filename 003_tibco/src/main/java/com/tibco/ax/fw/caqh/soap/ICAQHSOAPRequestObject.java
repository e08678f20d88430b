/*
 * Declares the setters through which the SOAP processors fill one CAQH envelope object field by
 * field. Because it extends the envelope constants, any implementer can use the element QNames
 * without qualifying them.
 */
package com.tibco.ax.fw.caqh.soap;

import com.tibco.ax.fw.caqh.ICAQHEnvelopeConstants;
import com.tibco.ax.fw.caqh.ICAQHRequestObject;
import com.tibco.ax.fw.util.BufferedFileInputStream;

/**
 * One CAQH SOAP envelope; the SOAP processors fill it element by element.
 */
public interface ICAQHSOAPRequestObject extends ICAQHEnvelopeConstants, ICAQHRequestObject {

    public void setSenderID(String senderID);

    public void setReceiverID(String receiverID);

    public void setUserName(String userName);

    /**
     * The password is passed as a char array rather than a String.
     */
    public void setPassword(char[] password);

    public void setProcessingMode(String processingMode);

    public void setPayloadID(String payloadID);

    public void setPayloadType(String payloadType);

    /**
     * The length is a boxed Long, so an envelope without a length can leave it null.
     */
    public void setPayloadLength(Long payloadLength);

    public void setCheckSum(String checkSum);

    public void setCORERuleVersion(String version);

    public void setTimeStamp(String timeStamp);

    public void setContent(BufferedFileInputStream content);

    public void setErrorCode(String errorCode);

    public void setErrorMessage(String errorMessage);

    /**
     * Despite its getter-like name, this sets the error flag and returns nothing.
     */
    public void isError(boolean error);
}
