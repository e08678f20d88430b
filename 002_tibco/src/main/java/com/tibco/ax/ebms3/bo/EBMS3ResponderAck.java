/*
 * Carries the identifiers of an ebMS3 responder acknowledgement as string-keyed entries in the
 * inherited AEClass store. Each setter hands its value to the inherited put under a fixed key.
 * Unlike the initiator response, the empty constructor seeds no placeholders, so a key is written
 * only when the caller invokes its setter.
 */
package com.tibco.ax.ebms3.bo;

public class EBMS3ResponderAck extends AEClass
{

    static final String s_statusCode = "statusCode";

    static final String s_statusMsg = "statusMsg";

    static final String s_organization = "organization";

    static final String s_businessProcess = "businessProcess";

    static final String s_businessProcessVesion = "businessProcessVersion";

    static final String s_transactionName = "transactionName";

    static final String s_agreementRef = "agreementRef";

    static final String s_conversationID = "conversationID";

    static final String s_messageID = "messageID";

    static final String s_sequenceNo = "sequenceNo";

    static final String s_trackingID = "trackingID";

    static final String s_operationType = "operationType";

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

    /**
     * As in the other classes here, the CPA id is stored under "agreementRef".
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

    /**
     * This replaces the superclass's setOperationType; this version writes the value under the
     * "operationType" key.
     */
    @Override
    public void setOperationType(String operationType)
    {
        put("operationType", operationType);
    }

    public EBMS3ResponderAck()
    {
    }

}
