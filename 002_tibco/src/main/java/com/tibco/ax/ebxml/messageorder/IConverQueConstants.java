/*
 * Names the conversation-queue registration key, its table and its columns, shared by the access
 * class and the entry type.
 */
package com.tibco.ax.ebxml.messageorder;

public interface IConverQueConstants {

	public static final String CONVER_QUEUE_NAME = "ConversationQueueEBXML";
	public static final String CONVER_QUEUE_TABLENAME =  "EBXML_CONVERSATION_QUEUE";
	public static final int outTime=0;
	/**
	 * Passed to DbAccessFactory registration; only the first slot, the table name, is filled.
	 */
	static final String[] STATUS_PARAMS =
		{
			CONVER_QUEUE_TABLENAME, // table name
			null,
			null,
			null,
			null,
			null,
			null,
			null,
			null
	};
	//field names
	String FLD_CONVERSATION_ID="CONVERSATION_ID";
	String FLD_NEXT_TO_TP_SEQ_NO="NEXT_TO_TP_SEQ_NO";
	String FLD_LAST_TO_PP_SEQ_NO="LAST_TO_PP_SEQ_NO";
	String FLD_LASTMODIFIED="LASTMODIFIED";
	String FLD_TS = "TS";
	String FLD_STS = "STATUS";
	String FLD_EXPIRATION = "EXPIRATION";

}
