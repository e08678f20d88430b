/*
 * Typed view of one row of the MessageQueueEBXML table. Each accessor reads or writes a named
 * column through the TransactionEntry field store, and MsgQueDBAccess fills and queries entries
 * through these columns.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.fw.db.TransactionEntry;

public class MsgQueTransEntry extends TransactionEntry implements IMsgQueConstants
{
	private static final long serialVersionUID = -1831405882026191254L;

	public MsgQueTransEntry()
	{
		super("MessageQueueEBXML");
	}

	// accessors
	public String getConversationID()
	{
		return (String)getFieldValue("CONVERSATION_ID");
	}

	public void setConversationID(String ConversationID)
	{
		setTransactionEntryField("CONVERSATION_ID", ConversationID);
	}
	
	/**
	 * Accepts whatever Number type the field holds; a stored Long 5, for example, is returned as
	 * Integer 5.
	 */
	public Integer getSeqNO()
	{
		Number seqNo = (Number)getFieldValue("SEQUENCE_NO");
		if(seqNo instanceof Integer)
		    return (Integer)seqNo;
		else
		    return seqNo.intValue();
	}

	public void setSeqNO(Integer seqNO)
	{
		setTransactionEntryField("SEQUENCE_NO", seqNO);
	}
	
	public String getMsgType()
	{
		return (String)getFieldValue("MSG_TYPE");
	}

	public void setMsgType(String msgType)
	{
		setTransactionEntryField("MSG_TYPE", msgType);
	}

	public String getStatus() 
	{    	
		return (String)getFieldValue("STATUS");
	}

	public void setStatus(String status)
	{
		setTransactionEntryField("STATUS", status);
	}

	/**
	 * Same conversion as getSeqNO, so an Integer 1000 comes back as Long 1000.
	 */
	public Long getExpiration()
	{
		Number expiration = (Number)getFieldValue("EXPIRATION");
		if(expiration instanceof Long)
		    return (Long)expiration;
		else
		    return expiration.longValue();		
	}

	public void setExpiration(Long expiration)
	{
		setTransactionEntryField("EXPIRATION", expiration);
	}

}
