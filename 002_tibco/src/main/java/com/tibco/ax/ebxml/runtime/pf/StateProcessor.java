package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.util.BCTrace;

public interface StateProcessor {
    
    /**
     * is invoked when the service action is ok and do ebxml 
     * operation like packaging it into a ebxml message with 
     * sync reply
     * 
     * 
	 * @param service
	 * @param ebxmlMessage
	 * @param stateID
	 * @return
	 */
	public int packageMessage(EBXMLPFOBMSH service, EBXMLOBMSH ebxmlMessage,
							  String stateID, int errCode, BCTrace trace);
	
	/**
	 * when invoke create service reply action,this method is invoked to 
	 * get the sync reply message.Usually it is done in outbound mshs
	 * 
	 * 
	 * @return
	 */
	public int createSyncMshReply(EBXMLPFIBMSH ibmsh ,IBMSH outMsgObject, String stateID, int errCode, BCTrace trace);
	
	/**
	 * when invoke create service reply action,this method is invoked to 
	 * get the async reply message.Usually it is done in inbound mshs
	 * 
	 * 
	 * @return
	 */
	public int createAsyncMshReply(EBXMLPFIBMSH ibmsh ,IBMSH outMsgObject, String stateID, int errCode, BCTrace trace);
	
	/**
	 * get the async reply message.Usually it is done in inbound binding mshs
	 * 
	 * @param ibbmh
	 * @return
	 */
	public MessageData createAsyncBmhReply(EBXMLPFIBBMH ibbmh,String stateID, int errCode, BCTrace trace);
	
	/**
	 * when service receive a new message,this method is invoked.Usually it is done
	 * in inbound mshs
	 * 
	 * @param ibmsh 
	 * @param stateID
	 * @return
	 */
	public int hibernateOnReceivingMsg(EBXMLPFIBMSH ibmsh,String stateID, int errCode, BCTrace trace);
		
    /**
     * client use this method to send the request message again if it has 
     * not got the sync reply response,Usually it is done in outbound mshs
     * 
     * 
     * @return
     */
    public int handleSyncReplyInMsh(EBXMLSyncReplyContext messageReplyContext ,EBXMLPFOBMSH ebxmlPFObmsh,EBXMLOBMSH ebxmlobmsh ,String stateID, int errCode, BCTrace trace);

    /**
     * client use this method to send the request message again if it has 
     * not got the sync reply response,Usually it is done in outbound bindings
     * 
     * @param obbmh
     * @param stateID
     * @return
     */
    public int handleSyncReplyInBmh(EBXMLPFOBBMH obbmh, String stateID, int errCode, BCTrace trace) ;
    
    /**
     * client use this method to send the reply message again if it has 
     * not got the sync reply response,Usually it is done in inbound mshs
     * 
     * 
     * @return
     */
    public int handleAsyncMsgInMsh(EBXMLPFIBMSH ebxmlPFIBMSH, EBXMLIBMSH ebxmlIBMSH, String stateID, int errCode, BCTrace trace);
    
    
    /**
     * client use this method to send the reply message again if it has 
     * not got the sync reply response,Usually it is done in inbound bindings
     * 
     * @param ibbmh
     * @param stateID
     * @return
     */
    public int handleAsyncMsgInBmh(EBXMLPFIBBMH ibbmh,String stateID, int errCode, BCTrace trace) ;
    
    
    
    /**
     * @param ibbmh
     * @param stateID
     * @return
     */
    public int handleBmhAsyncAckReply(EBXMLPFIBBMH ibbmh,String stateID, int errCode, BCTrace trace);

}
