/*
 * Turns a multipart/form-data MIME request into one object. The constructor rejects any other
 * content type. setDataElement is called once per body part and stores each named part either as a
 * payload stream or as a string field. validate then checks the sender, receiver and rule version
 * and authenticates the user. The first failure found is recorded as a CAQHException and the error
 * flag is set, and the getters expose the fields and the outcome. Partner lookups and
 * authentication run only when a MessageContext was supplied.
 */
package com.tibco.ax.fw.caqh.mime;

import com.tibco.ax.fw.caqh.mime.util.CAQHErrorObject;
import com.tibco.ax.fw.caqh.mime.util.CAQHException;
import com.tibco.ax.fw.caqh.mime.util.ErrorMessageFormatter;
import com.tibco.ax.fw.caqh.util.CAQHUtils;
import com.tibco.ax.fw.cfg.factory.IConfigReader;
import com.tibco.ax.fw.cfg.factory.IRepository;
import com.tibco.ax.fw.runtime.auth.IAuthResult;
import com.tibco.ax.fw.runtime.auth.LdapAuthException;
import com.tibco.ax.fw.runtime.impl.MessageContext;
import com.tibco.ax.fw.util.BufferedFileInputStream;
import com.tibco.ax.fw.util.BufferedFileOutputStream;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.ParseException;

import org.apache.turbine.util.StringUtils;

public class CAQHMimeRequest implements ICAQHMimeRequestObject {

    private static final long serialVersionUID = -9000798956063398563L;
    // nec. attributes
    String senderID, receiverID, userName, password, processMode, payloadType,
            payloadID, checkSum, errorCode, errorMessage;
    /**
     * The explicit false applies only to isAuthorized, which changes only in validate and
     * checkUser. isError is set by any recorded failure and is reset only by clearError.
     */
    boolean isError, isAuthorized = false;
    String CORERuleVersion, timeStamp;
    /**
     * Stays null until a PayloadLength part holding a valid long arrives.
     */
    Long payloadLength;
    String msgType;
    /**
     * Transient, like mException, so the payload stream and the exception are not part of the
     * serialized form that ICAQHMimeObject inherits from Serializable.
     */
    transient BufferedFileInputStream payload;
    /**
     * May be null. In that case validate checks only presence and version and skips the profile
     * lookups and checkUser.
     */
    MessageContext context;
    transient CAQHException mException;

    /**
     * Passes no message type and no context, so a later validate skips partner lookups and
     * authentication.
     */
    public CAQHMimeRequest(final String contentTypeString) throws Exception {
        this(contentTypeString, null);
    }

    /**
     * @param contentTypeString
     *            contentType
     * @param msgType
     *            messageType
     */
    public CAQHMimeRequest(final String contentTypeString, final String msgType)
            throws Exception {
        this(contentTypeString, msgType, null);
    }

    public CAQHMimeRequest(final String contentTypeString,
            final String msgType, final MessageContext ctxt) throws Exception {
        context = ctxt;
        // The ContentType constructor itself throws ParseException for a string it cannot parse.
        final ContentType contentType = new ContentType(contentTypeString);
        this.msgType = msgType;
        final String primary = contentType.getPrimaryType();
        // Both parts are compared ignoring case. For example, "multipart/form-data; boundary=x"
        // returns normally, while "multipart/mixed" or "text/plain" falls through to the
        // ParseException below.
        if (primary != null && primary.equalsIgnoreCase("multipart")) {
            final String sub = contentType.getSubType();
            if (sub != null && sub.equalsIgnoreCase("form-data")) {
                return;
            }
        }
        throw new ParseException(ErrorMessageFormatter
                .format("CAQH_REQUEST_INVALID_CONTENTTYPE"));
    }

    /**
     * @see com.tibco.ax.fw.caqh.mime.ICAQHMimeObject#setDataElement(javax.mail.internet.MimeBodyPart)
     */
    @Override
    public void setDataElement(final MimeBodyPart bodyPart) throws Exception {
        final Object content = bodyPart.getContent();
        // Only the first content-disposition header is read, and a part without one is rejected.
        final String[] disposition = bodyPart.getHeader("content-disposition");
        String[] dispositionValues = null;
        if (disposition != null) {
            dispositionValues = CAQHMimeReader
                    .extractDispositionInfo(disposition[0]);
        } else {
            throw new ParseException(ErrorMessageFormatter
                    .format("CAQH_INVALID_MIMEBODYPART"));
        }
        // The second value from extractDispositionInfo is treated as the element name, compared
        // ignoring case.
        if (dispositionValues[1].equalsIgnoreCase("Payload")) {
            if (content instanceof String || content instanceof byte[]) {
                // we have to dump the message content in a temp file
                final BufferedFileOutputStream bfos = new BufferedFileOutputStream();
                // A byte array is written unchanged and text is encoded as UTF-8, then an input
                // stream is built over what was written. A second Payload part replaces the
                // earlier stream.
                if (content instanceof byte[]) {
                    bfos.write((byte[]) content);
                } else {
                    bfos.write(((String) content).getBytes("UTF-8"));
                }
                final BufferedFileInputStream bfis = new BufferedFileInputStream(
                        bfos);
                payload = bfis;
            } else {
                throw new ParseException(ErrorMessageFormatter
                        .format("CAQH_INVALID_MIMEBODYPART"));
            }
        } else {
            // Non-payload parts must hold strings. An unrecognised name is ignored without error,
            // and a repeated name overwrites the earlier value.
            if (content instanceof String) {

                if (dispositionValues[1].equalsIgnoreCase("ProcessingMode")) {
                    processMode = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("PayloadID")) {
                    payloadID = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("PayloadType")) {
                    payloadType = (String) content;
                } else if (dispositionValues[1]
                        .equalsIgnoreCase("PayloadLength")) {
                    final String payloadLength = (String) content;
                    if (payloadLength != null) {
                        // For example, "1024" gives 1024L. "12kb" throws NumberFormatException,
                        // which is swallowed, so any earlier value is kept.
                        try {
                            this.payloadLength = Long.valueOf(payloadLength);
                        } catch (final NumberFormatException nfe) {
                            // just ignore exception
                        }
                    }
                } else if (dispositionValues[1].equalsIgnoreCase("TimeStamp")) {
                    timeStamp = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("UserName")) {
                    userName = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("Password")) {
                    password = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("SenderID")) {
                    senderID = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("ReceiverID")) {
                    receiverID = (String) content;
                } else if (dispositionValues[1]
                        .equalsIgnoreCase("CORERuleVersion")) {
                    CORERuleVersion = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("Checksum")) {
                    checkSum = (String) content;
                } else if (dispositionValues[1].equalsIgnoreCase("ErrorCode")) {
                    errorCode = (String) content;
                } else if (dispositionValues[1]
                        .equalsIgnoreCase("ErrorMessage")) {
                    errorMessage = (String) content;
                }
            } else {
                throw new ParseException(ErrorMessageFormatter.format(
                        "CAQH_INVALID_DATAELEMENT_VALUE",
                        dispositionValues[1]));
            }
        }
    }

    /**
     * Checks sender, receiver and rule version, records the first failure as
     * the exception of this request, then authenticates the user.
     */
    @Override
    public void validate() throws Exception {
        // Without a context the reader stays null, so the profile lookups below are skipped.
        IConfigReader reader = null;
        if (context != null) {
            reader = context.getConfigReader();
        }
        // Sender is checked before receiver, and each failure returns at once. A bad sender
        // therefore leaves receiver, version and authentication unchecked.
        if (senderID == null) {
            mException = CAQHErrorObject.createException(ErrorMessageFormatter
                    .format("CAQH_MISSING_FROM"), "UNPACKAGE_MSG", "500",
                    ErrorMessageFormatter.format(ICAQHMIMEECode.EEDM100));
            isError = true;
            return;
        } else if (reader != null && reader.getProfileByName(senderID) == null) {
            mException = CAQHErrorObject.createException(ErrorMessageFormatter
                    .format("CAQH_FAILURE_GET_FROM_PARTNER", senderID),
                    "UNPACKAGE_MSG", "500", ErrorMessageFormatter
                            .format(ICAQHMIMEECode.EEDM100), "Sender");
            isError = true;
            return;
        }
        if (receiverID == null) {
            mException = CAQHErrorObject.createException(ErrorMessageFormatter
                    .format("CAQH_MISSING_TO"), "UNPACKAGE_MSG", "500",
                    ErrorMessageFormatter.format(ICAQHMIMEECode.EEDM100));
            isError = true;
            return;
        } else if (reader != null
                && reader.getProfileByName(receiverID) == null) {
            mException = CAQHErrorObject.createException(ErrorMessageFormatter
                    .format("CAQH_FAILURE_GET_TO_PARTNER", receiverID),
                    "UNPACKAGE_MSG", "500", ErrorMessageFormatter
                            .format(ICAQHMIMEECode.EEDM100), "Receiver");
            isError = true;
            return;
        }
        // A version failure does not return, so authentication still runs afterwards and can
        // replace mException. "2.2.0" passes in any case, while "2.1.0" fails.
        if (CORERuleVersion == null) {
            mException = CAQHErrorObject.createException(ErrorMessageFormatter
                    .format("CAQH_MISSING_VERSION"), "UNPACKAGE_MSG", "500",
                    ErrorMessageFormatter.format(ICAQHMIMEECode.EEDM100));
            isError = true;
        } else if (!CORERuleVersion.equalsIgnoreCase("2.2.0")) {
            mException = CAQHErrorObject.createException(ErrorMessageFormatter
                    .format("CAQH_INVALID_VERSION", CORERuleVersion),
                    "UNPACKAGE_MSG", "500", ErrorMessageFormatter
                            .format(ICAQHMIMEECode.EEDM100), "VersionMismatch");
            isError = true;
        }
        // checkUser also assigns isAuthorized itself. Without a context it is not called and the
        // flag becomes false.
        isAuthorized = context != null && checkUser();
    }

    /**
     * Authenticates userName and password for the sender through the repository. If either is
     * empty, it returns false without calling. A null result also counts as not authenticated.
     */
    protected final boolean checkUser() {
        final IRepository repo = context.getConfigReader().repo();
        boolean authenticated = false;
        try {

            if (!StringUtils.isEmpty(getUserName())
                    && !StringUtils.isEmpty(getPassword())) {
                final IAuthResult result = CAQHUtils
                        .authenticateExternalUsers(repo, getSenderID(),
                                getUserName(), getPassword());

                if (null != result) {
                    authenticated = result.authenticated();
                }
            }
        } catch (final LdapAuthException e) {
            authenticated = false;
            errorCode = "UnAuthorized";
            errorMessage = "UnAuthorized username or password sent to validate";
            mException = CAQHErrorObject.createException(ErrorMessageFormatter
                    .format("CAQH_UNAUTHORIZED_USER"), "UNPACKAGE_MSG", "500",
                    ErrorMessageFormatter.format(ICAQHMIMEECode.EEDM100),
                    "UnAuthorized");
            isError = true;
        }

        isAuthorized = authenticated;
        return authenticated;
    }

    @Override
    public String getReceiverID() {
        return receiverID;
    }

    @Override
    public String getSenderID() {
        return senderID;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public String getProcessingMode() {
        return processMode;
    }

    @Override
    public String getPayloadID() {
        return payloadID;
    }

    @Override
    public String getPayloadType() {
        return payloadType;
    }

    @Override
    public String getCheckSum() {
        return checkSum;
    }

    @Override
    public String getErrorCode() {
        return errorCode;
    }

    @Override
    public boolean isError() {
        return isError;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String getCORERuleVersion() {
        return CORERuleVersion;
    }

    @Override
    public Long getPayloadLength() {
        return payloadLength;
    }

    @Override
    public String getTimeStamp() {
        return timeStamp;
    }

    @Override
    public BufferedFileInputStream getContent() {
        return payload;
    }

    @Override
    public String getMessageType() {
        return msgType;
    }

    @Override
    public void clearError() {
        isError = false;
    }

    @Override
    public CAQHException getException() {
        return mException;
    }

    @Override
    public boolean isAuthorized() {
        return isAuthorized;
    }
}
