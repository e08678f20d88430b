/*
 * Typed view of one conversation-queue row, bound to CONVER_QUEUE_NAME, that reads and writes
 * fields through the inherited field map using the column names in IConverQueConstants. The
 * numeric getters accept whatever Number the map holds and convert it, so a value held as a
 * BigDecimal 7 comes back as Integer 7.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.fw.db.TransactionEntry;

import java.sql.Timestamp;
import java.util.Date;

public class ConverQueTransEntry extends TransactionEntry implements
		IConverQueConstants {
	private static final long serialVersionUID = 3412723241225329979L;

	public ConverQueTransEntry() {
		super(IConverQueConstants.CONVER_QUEUE_NAME);
	}

	public String getConversationID() {
		return (String) getFieldValue(IConverQueConstants.FLD_CONVERSATION_ID);
	}

	public void setConversationID(String ConversationID) {
		setTransactionEntryField(IConverQueConstants.FLD_CONVERSATION_ID, ConversationID);
	}

	/**
	 * Expects the field to be set. When it is absent, the cast yields null and intValue() throws
	 * NullPointerException; the same holds for getLastToPPSeqNO and getExpiration.
	 */
	public Integer getNextToTPSeqNO() {
		Number seqNo= (Number) getFieldValue(IConverQueConstants.FLD_NEXT_TO_TP_SEQ_NO);
		if (seqNo instanceof Integer)
		{
			return (Integer)seqNo;
		}
		else
		{
			return seqNo.intValue();
		}
	}

	public void setNextToTPSeqNO(Integer nextToTPSeqNO) {
		setTransactionEntryField(IConverQueConstants.FLD_NEXT_TO_TP_SEQ_NO, nextToTPSeqNO);
	}

	public Integer getLastToPPSeqNO() {
		Number seqNo = (Number) getFieldValue(IConverQueConstants.FLD_LAST_TO_PP_SEQ_NO);
		if (seqNo instanceof Integer)
		{
			return (Integer)seqNo;
		}
		else
		{
			return seqNo.intValue();
		}
	}

	public void setLastToPPSeqNO(Integer lastToPPSeqNO) {
		setTransactionEntryField(IConverQueConstants.FLD_LAST_TO_PP_SEQ_NO, lastToPPSeqNO);
	}
	
	public String getStatus() {
		return (String) getFieldValue(IConverQueConstants.FLD_STS);
	}

	public void setStatus(String status) {
		setTransactionEntryField(IConverQueConstants.FLD_STS, status);
	}

	public Long getExpiration() {
		Number expiration = (Number) getFieldValue(IConverQueConstants.FLD_EXPIRATION);
		if (expiration instanceof Long)
		{
			return (Long)expiration;
		}
		else
		{
			return expiration.longValue();
		}
	}

	public void setExpiration(Long expiration) {
		setTransactionEntryField(IConverQueConstants.FLD_EXPIRATION, expiration);
	}

	/**
	 * Only the time is kept: the Date is converted to a Timestamp and written to the last-modified
	 * column, and no getter here reads it back.
	 */
	public void setStartDate(Date startDate) {
		setTransactionEntryField(IConverQueConstants.FLD_LASTMODIFIED, new Timestamp(startDate.getTime()));
	}
}
