/*
 * Names used by the ebXML message-ordering queue: the handle name the poller passes to
 * DbAccessFactory, the queue table, the column names of queue entries, and a fixed array of table,
 * index and sequence names whose unused slots are null.
 */
package com.tibco.ax.ebxml.messageorder;

public interface IMsgQueConstants {
    public static final String MSG_QUEUE_NAME = "MessageQueueEBXML";
    public static final String MSG_QUEUE_TABLENAME = "EBXML_MESSAGE_QUEUE";
    public static final String[] STATUS_PARAMS =
    	{"EBXML_MESSAGE_QUEUE", null, "EBXML_MESSAGE_QUEUE_BIN",
        "MSGQUEUE_TABLE$BININDEX", null, "NextMessageQueueSequence", null, "MSGQUEUE_TABLE$BININDEX", "NextMessageQueueSequence"};
    
    public static final String FLD_CONVERSATION_ID = "CONVERSATION_ID";
    public static final String FLD_SEQUENCE_NO = "SEQUENCE_NO";
    public static final String FLD_MSG_TYPE = "MSG_TYPE";
    public static final String FLD_EXPIRATION = "EXPIRATION";
    public static final String FLD_BININDEX = "BININDEX";
    public static final String FLD_TS = "TS";
    public static final String FLD_STS = "STATUS";
    public static final int outTime = 0;
}
