/*
 * Declares queued-message operations keyed by conversation ID, next-to-TP sequence number and
 * status. These include storing a request with its inbound message context and reading both back
 * from an entry.
 */
package com.tibco.ax.ebxml.messageorder;

import com.tibco.ax.ebxml.runtime.inbound.EBXMLIBMsgContext;
import com.tibco.ax.fw.runtime.transport.RequestMsgData;
import com.tibco.ax.fw.util.B2BException;

public interface IMsgQueAccess {

  public MsgQueTransEntry[] pollMsgQue(int maxEntries) throws B2BException;
  //store(...)
  public void storeMsgQueInfo(MsgQueTransEntry mMsgQueTransEntry)throws B2BException;
  //retrieve(...)
  public MsgQueTransEntry retrieveMsgQueInfo(String conversationID,int nextToTP, String status)throws B2BException ;
  //remove(...)
  public void removeMsgQueInfo(String conversationID)throws B2BException;
  //remove(...)
  public void removeMsgQueInfo(String conversationID, int nextToTP, String status)throws B2BException;
  //Update(...)
  public void updateMsgQue(String conversationID, String status)throws B2BException;
	//Update(...)
  public void updateMsgQue(String conversationID,int nextToTP, String status,String oldStatus)throws B2BException;
  
  /**
   * Takes the queue fields together with the request and inbound context to be stored with them,
   * all in one call.
   */
  public void storeMsgQueInfo(String mConversationId,int mNextToTP, String mStatus,String mNextStep,long mExpiration,RequestMsgData requestMsg,EBXMLIBMsgContext mMsgContext) throws B2BException ;
  
  public String retrieveMsgQue(String conversationID) throws B2BException;
  
  /**
   * Reads back the request stored with an entry; the next method does the same for its queue
   * message context.
   */
  public RequestMsgData retrieveRequestMsgData(MsgQueTransEntry transEntry) throws B2BException;
  
  public QueueMsgContext retrieveQueueMsgContext(MsgQueTransEntry transEntry) throws B2BException;
  
}
