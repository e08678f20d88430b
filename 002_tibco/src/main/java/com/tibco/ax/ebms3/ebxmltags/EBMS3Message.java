/*
 * Declares the contract for an ebMS3 message object. This covers its Messaging header with user
 * and signal messages, the security header, body element, attachments, error list, signature and
 * decryption bookkeeping, and credentials. unMarshal fills an instance from an input stream and
 * marshal writes it to an output stream. They fail with EBMS3ParseException and
 * EBMS3BuildException respectively. The is, has and contains queries let callers classify a
 * message without walking its parts. Because the interface extends Serializable, an
 * implementation's non-transient fields must themselves be serializable for instances to
 * serialize.
 */
package com.tibco.ax.ebms3.ebxmltags;

import com.tibco.ax.fw.runtime.auth.props.UserPwdProps;
import com.tibco.ax.fw.util.BCAttachmentData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;

public interface EBMS3Message extends java.io.Serializable
{

    public abstract String getVersion();

    public abstract Messaging getMessaging();

    public abstract void setMessaging(Messaging messaging);

    public abstract List<UserMessage> getUserMessages();

    public abstract void setUserMessages(List<UserMessage> userMessages);

    /**
     * Single and list accessors exist side by side for user messages and again for signal
     * messages. The interface leaves to the implementation how the single value relates to the
     * list.
     */
    public abstract UserMessage getUserMessage();

    public abstract List<SignalMessage> getSignalMessages();

    public abstract void setSignalMessages(List<SignalMessage> signalMessages);

    public abstract void setUserMessage(UserMessage userMessage);

    public abstract SignalMessage getSignalMessage();

    public abstract void setSignalMessage(SignalMessage signalMessage);

    public abstract SecurityHeaderType getSecurityHeaderType();

    public abstract void setSecurityHeaderType(SecurityHeaderType securityHeaderType);

    public abstract String getMessageType();

    public abstract void setMessageType(String messageType);

    public abstract Object getBodyElement();

    public abstract void setBodyElement(Object bodyElement);

    public abstract void unMarshal(InputStream inputStream)
            throws EBMS3ParseException;

    /**
     * Takes the target stream together with an EBMS3Tag, the member-less marker type declared in
     * this package.
     */
    public abstract void marshal(OutputStream outputStream, EBMS3Tag tag)
            throws EBMS3BuildException;

    public abstract EBMS3Tag[] getHeaderElements();

    public abstract void putHeaderElement(String name, Object value);

    public abstract boolean isAcceptanceAckOnly();

    public abstract boolean isErrorMessage();

    public abstract List<Error> getError();

    public abstract ErrorList getErrorList();

    public abstract void setErrorList(ErrorList errorList);

    public abstract boolean isException();

    public abstract boolean isMessageService();

    public abstract boolean isInSequence();

    public abstract boolean isMshAckOnly();

    public abstract boolean isRecieptOnly();

    public abstract Receipt getReceipt();

    public abstract boolean isConfidential();

    public abstract boolean isRequest();

    public abstract boolean isResponse();

    public abstract boolean isPullRequest();

    public abstract PullRequest getPullRequest();

    public abstract boolean isSigned();

    /**
     * Signed-info URIs and decrypted ids are kept in Sets, so a repeated URI or id counts once.
     */
    public abstract void setSignedInfoUris(Set<String> signedInfoUris);

    public abstract Set<String> getSignedInfoUris();

    public abstract void setDecryptedInfoIds(Set<String> decryptedInfoIds);

    public abstract Set<String> getDecryptedInfoIds();

    public abstract void setDecryptedBody(boolean decryptedBody);

    public abstract boolean isDecryptedBody();

    public abstract void setReqUserToken(boolean reqUserToken);

    public abstract boolean isReqUserToken();

    public abstract boolean hasUserMessage();

    public abstract boolean hasSignalMessage();

    public abstract boolean containsMskAck();

    public abstract boolean containsMessageHeader();

    public abstract boolean containsError();

    public abstract boolean containsPayLoads();

    public abstract boolean containsRecieptAck();

    public abstract boolean computeResponseType();

    /**
     * From here on, members omit the abstract modifier. Interface methods are implicitly public
     * and abstract, so both styles declare the same thing.
     */
    List<BCAttachmentData> getAttachements();

    void addAttachements(List<BCAttachmentData> attachments);

    void addAttachement(BCAttachmentData attachmentData);

    void removeAttachement(BCAttachmentData attachmentData);

    BCAttachmentData getAttachement(String id);

    boolean containAttachement(String id);

    String[] getReferenceId();

    String getPayloadAsString();

    void setPayload(BCAttachmentData attachmentData);

    UserPwdProps getAuthProps();

    void setAuthProps(UserPwdProps authProps);

    List<String> getAllSOAPHeaderElementName();

    void addSOAPHeaderElementName(String elementName);

    String getIdInSoapBody();

    void setIdInSoapBody(String idInSoapBody);

    /**
     * Receipt bytes are declared as a raw array, separate from the Receipt object that getReceipt
     * returns.
     */
    void setReceiptBytes(byte receiptBytes[]);

    byte[] getReceiptBytes();
}
