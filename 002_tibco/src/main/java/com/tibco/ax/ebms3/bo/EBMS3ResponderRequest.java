/*
 * Collects the fields of an ebMS3 request handed to a responder as string-keyed entries in the
 * inherited AEClass store. Each setter passes its argument to the inherited put under a fixed key.
 * The constructor writes nothing, so this class never writes a field the caller skips. The payload
 * can be given as text, a file reference, a byte array or a binary file reference, and each goes
 * under its own key. The package-private key constants repeat the setter literals and must be kept
 * in step with them.
 */
package com.tibco.ax.ebms3.bo;

public class EBMS3ResponderRequest extends AEClass
{

    static final String s_statusCode = "statusCode";

    static final String s_statusMsg = "statusMsg";

    static final String s_fromRole = "fromRole";

    static final String s_toRole = "toRole";

    static final String s_originalMessage = "originalMessage";

    static final String s_resendCount = "resendCount";

    static final String s_resend = "resend";

    static final String s_organization = "organization";

    static final String s_businessProcess = "businessProcess";

    static final String s_businessProcessVesion = "businessProcessVersion";

    static final String s_transactionName = "transactionName";

    static final String s_service = "service";

    static final String s_serviceType = "serviceType";

    static final String s_action = "action";

    static final String s_request = "request";

    static final String s_request_file = "requestFile";

    static final String s_binaryRequest = "binaryRequest";

    static final String s_binaryRequest_file = "binaryRequestFile";

    static final String s_agreementRef = "agreementRef";

    static final String s_conversationID = "conversationID";

    static final String s_messageID = "messageID";

    static final String s_sequenceNo = "sequenceNo";

    static final String s_trackingID = "trackingID";

    static final String s_timeToLive = "timeToLive";

    static final String s_mpc = "mpc";

    static final String s_timestamp = "timestamp";

    public void setFromRole(String fromRole)
    {
        put("fromRole", fromRole);
    }

    public void setToRole(String toRole)
    {
        put("toRole", toRole);
    }

    public void setTimeToLive(int timeToLive)
    {
        // The int is boxed by hand with new Integer, which creates a new object each call instead
        // of using the Integer cache.
        put("timeToLive", new Integer(timeToLive));
    }

    public void setOriginalMessage(String message)
    {
        put("originalMessage", message);
    }

    /**
     * The resend count stays a String; no numeric check happens here, so any text reaches put.
     */
    public void setResendCount(String count)
    {
        put("resendCount", count);
    }

    public void setResend(String resend)
    {
        put("resend", resend);
    }

    public void setOrganization(String organization)
    {
        put("organization", organization);
    }

    public void setBusinessProcess(String businessProcess)
    {
        put("businessProcess", businessProcess);
    }

    public void setBusinessProcessVersion(String version)
    {
        put("businessProcessVersion", version);
    }

    public void setTransactionName(String trName)
    {
        put("transactionName", trName);
    }

    public void setService(String service)
    {
        put("service", service);
    }

    public void setServiceType(String serviceType)
    {
        put("serviceType", serviceType);
    }

    public void setAction(String action)
    {
        put("action", action);
    }

    public void setRequest(String request)
    {
        put("request", request);
    }

    public void setRequestFile(String requestFile)
    {
        put("requestFile", requestFile);
    }

    /**
     * Only the array reference is passed on under "binaryRequest"; this method makes no defensive
     * copy.
     */
    public void setBinaryRequest(byte binaryRequest[])
    {
        put("binaryRequest", binaryRequest);
    }

    public void setBinaryRequestFile(String binaryRequestFile)
    {
        put("binaryRequestFile", binaryRequestFile);
    }

    /**
     * The CPA id maps to the "agreementRef" key, the same mapping the other message classes use.
     */
    public void setCpaID(String cpaID)
    {
        put("agreementRef", cpaID);
    }

    public void setConversationID(String conversationID)
    {
        put("conversationID", conversationID);
    }

    public void setMessageID(String messageID)
    {
        put("messageID", messageID);
    }

    public void setSequenceNo(String sequenceNo)
    {
        put("sequenceNo", sequenceNo);
    }

    public void setTrackingID(String trackingID)
    {
        put("trackingID", trackingID);
    }

    public void setMPC(String mpc)
    {
        put("mpc", mpc);
    }

    public void setTimestamp(String timestamp)
    {
        put("timestamp", timestamp);
    }

    /**
     * The no-argument constructor writes no keys at all.
     */
    public EBMS3ResponderRequest()
    {
    }
}
