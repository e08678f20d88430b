package com.tibco.ax.fw.caqh.soap.inbound;

import com.tibco.ax.fw.caqh.soap.ICAQHSOAPRequestObject;
import com.tibco.ax.fw.util.BufferedFileInputStream;

/**
 * The fields of one CAQH SOAP envelope, as the SOAP processors read them from the header and
 * body. The message type is "request_message" or "pull_request" for a request, or the type the
 * caller gives for a response.
 */
public class CAQHSOAPRequest implements ICAQHSOAPRequestObject {

    private static final long serialVersionUID = 3412098551187650213L;

    String senderID, receiverID, userName, processMode, payloadType,
            payloadID, checkSum, errorCode, errorMessage;
    /**
     * Kept as characters as the header gives it, so it is not held as a String longer than
     * needed.
     */
    char[] password;
    boolean isError = false;
    String CORERuleVersion, timeStamp;
    Long payloadLength;
    String msgType;
    /**
     * The payload stream is transient, so a serialized copy carries none.
     */
    transient BufferedFileInputStream payload;

    public CAQHSOAPRequest(final String msgType) {
        this.msgType = msgType;
    }

    public String getSenderID() {
        return senderID;
    }

    public void setSenderID(String senderID) {
        this.senderID = senderID;
    }

    public String getReceiverID() {
        return receiverID;
    }

    public void setReceiverID(String receiverID) {
        this.receiverID = receiverID;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * Null when no password was sent.
     */
    public String getPassword() {
        return password == null ? null : new String(password);
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public String getProcessingMode() {
        return processMode;
    }

    public void setProcessingMode(String processingMode) {
        this.processMode = processingMode;
    }

    public String getPayloadID() {
        return payloadID;
    }

    public void setPayloadID(String payloadID) {
        this.payloadID = payloadID;
    }

    public String getPayloadType() {
        return payloadType;
    }

    public void setPayloadType(String payloadType) {
        this.payloadType = payloadType;
    }

    public Long getPayloadLength() {
        return payloadLength;
    }

    public void setPayloadLength(Long payloadLength) {
        this.payloadLength = payloadLength;
    }

    public String getCheckSum() {
        return checkSum;
    }

    public void setCheckSum(String checkSum) {
        this.checkSum = checkSum;
    }

    public String getCORERuleVersion() {
        return CORERuleVersion;
    }

    public void setCORERuleVersion(String version) {
        this.CORERuleVersion = version;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public BufferedFileInputStream getContent() {
        return payload;
    }

    public void setContent(BufferedFileInputStream content) {
        this.payload = content;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public boolean isError() {
        return isError;
    }

    public void isError(boolean error) {
        this.isError = error;
    }

    public String getMessageType() {
        return msgType;
    }
}
