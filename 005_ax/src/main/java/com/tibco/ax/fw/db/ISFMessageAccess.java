/*
 * Declares the message-store operations: finding messages with their partner info by partner,
 * direction, time range, operation or Criteria; adding and removing messages; writing attachment
 * payloads into the store through streams; and updating message, partner-info and attachment
 * state. Poller queries return interior and expired messages, and markTPForDelete flags partner
 * info for deletion. Every method reports failure by throwing B2BException.
 */
package com.tibco.ax.fw.db;

import com.tibco.ax.fw.util.B2BException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

/**
 * Base interface for Message store interaction
 * 
 */
public interface ISFMessageAccess {

    /**
     * The overloads narrow the search step by step: partner only, then direction, then a start and
     * end time; direction is a String here although ISFMessage keeps it as a boolean.
     */
    public List<ISFMessage> getMessagesNoBin(String partnerName) throws B2BException;

    public List<ISFMessage> getMessagesNoBin(
        String partnerID,
        String direction) throws B2BException;

    public List<ISFMessage> getMessagesNoBin(
        String partnerID,
        String direction,
        Date startTime,
        Date endTime) throws B2BException;

    public ISFMessage getMessage(String pCorrelationID) throws B2BException;

    /**
     * Narrows the correlation-ID lookup by the remote party ID of the partner.
     */
    public ISFMessage getMessage(
        String pCorrelationID,
        String pRemotePartyID)  throws B2BException;
    public IMessageAttachment getAttachmentBin(ISFMessage pMessage) throws B2BException;
    public void addMasterRecordWithNoBin(ISFMessage pMessage) throws B2BException;
    public void removeMessage(ISFMessage pMessage)  throws B2BException;
    public void removeMessage(String pID)  throws B2BException;
	/**
	 * The single-argument form hands back an OutputStream for the caller to write the payload
	 * into, while the other takes the payload as an InputStream and returns an InputStream.
	 */
	public OutputStream addMessageToStore(IMessageAttachment pAttachment) throws B2BException;
	public InputStream addMessageToStore(IMessageAttachment pAttachment, InputStream pInputStream) throws B2BException;
	public void unlinkTPInfo(String pMessageID, String pPartnerName, String pOperationName) throws B2BException;
	/**
	 * Same as the three-argument unlinkTPInfo, with the partner channel also given.
	 */
	public void unlinkTPInfo(
		String pMessageID,
		String pPartnerName,
		String pOperation,
		String pTPChannel) throws B2BException;

	/**
	 * Status here is typed by the enums of ISFMsgStatusConstants, while ISFMessage.setStatus and
	 * ISFMsgTPInfo.setStatus take Strings; only the partner-info enum has the alert and download
	 * states.
	 */
	public int updateMsgStatus(ISFMessage pMessage, ISFMsgStatusConstants.ISFMsgStatus pMsgStatus) throws B2BException;
	public int updateTpInfoStatus(ISFMsgTPInfo pMessage, ISFMsgStatusConstants.ISFTPInfoStatus pTpInfoStatus) throws B2BException;
	public int updateMessageAttachment(IMessageAttachment pMsgAttachment, boolean pUpdateBIN) throws B2BException;

	/**
	 * Poller queries
	 */
	public List<ISFMessage> getInteriorMsgsForPoller() throws B2BException;
	public List<ISFMessage> getExpiredMsgsForPoller() throws B2BException;
	public List<ISFMessage> getExpiredMsgsForPoller(boolean noDeleteFlag) throws B2BException;

	/**
	 * Mark message TP Info for deletion
	 */
	public void markTPForDelete(ISFMessage pMsg, ISFMsgTPInfo pTP, boolean pMarkForDel) throws B2BException;

	/**
	 * Interfaces required for Reporting
	 */
	public List<ISFMessage> getMessagesNoBin(
		String partnerID,
		String direction,
		Date startTime,
		Date endTime,
		boolean isReportingRequest) throws B2BException;

	/**
	 * Operation based reporting
	 */
	public List<ISFMessage> getMessagesNoBin(
		String partnerID,
		String operation,
		String direction,
		Date startTime,
		Date endTime,
		boolean isReportingRequest) throws B2BException;

	public void addMessage(ISFMessage pMessage) throws B2BException;

	/**
	 * Each Criteria-based query takes a sort direction and a limit on how many messages come back;
	 * the overloads with pIdCriteria accept a second Criteria alongside the first.
	 */
	public List<ISFMessage> getMessagesWithAttachment(
		Criteria pCriteria,
		boolean pDescSort,
		int pMaxCount)
			throws B2BException;
	public List<ISFMessage> getMessagesWithAttachmentNoBin(
		Criteria pCriteria,
		boolean pDescSort,
		int pMaxCount)
			throws B2BException;

	public List<ISFMessage> getMessagesWithAttachment(
		Criteria pCriteria,
		boolean pDescSort,
		Criteria pIdCriteria,
		int pMaxCount)
			throws B2BException;
	public List<ISFMessage> getMessagesWithoutAttachment(
		Criteria pCriteria,
		boolean pDescSort,
		int pMaxCount)
			throws B2BException;
	public List<ISFMessage> getMessagesWithoutAttachment(
		Criteria pCriteria,
		boolean pDescSort,
		Criteria pIdCriteria,
		int pMaxCount)
			throws B2BException;

}
