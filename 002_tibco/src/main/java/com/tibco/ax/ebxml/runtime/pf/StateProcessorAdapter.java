/*
 * Supplies default, do-nothing implementations of every StateProcessor callback so that a subclass
 * overrides only the steps it handles. Each int-returning method ignores its arguments and returns
 * the constant 8, and createAsyncBmhReply returns null. It also takes in the runtime and ebXML
 * constant interfaces, so subclasses can use those constants unqualified, and it is Serializable.
 */
package com.tibco.ax.ebxml.runtime.pf;

import com.tibco.ax.ebxml.runtime.EBXMLConstants;
import com.tibco.ax.ebxml.runtime.outbound.EBXMLSyncReplyContext;
import com.tibco.ax.fw.runtime.impl.MessageData;
import com.tibco.ax.fw.runtime.impl.RuntimeConstants;
import com.tibco.ax.fw.runtime.inbound.impl.IBMSH;
import com.tibco.ax.fw.util.BCTrace;

import java.io.Serializable;

public abstract class StateProcessorAdapter implements StateProcessor,RuntimeConstants,EBXMLConstants,Serializable{
 
	/**
	 * A fixed version id, so the serialized form does not depend on a computed class hash.
	 */
	private static final long serialVersionUID = -8810990307467335103L;

	
	/**
	 * Default: does no packaging and returns 8, whatever state id or error code is passed.
	 */
	public int packageMessage(EBXMLPFOBMSH serivce,EBXMLOBMSH obmsh,String stateID, int errCode, BCTrace trace)
	{
		return 8;
	}
	
	public int createSyncMshReply(EBXMLPFIBMSH service,IBMSH outMsgObject, String stateID, int errCode, BCTrace trace)
	{
		return 8;
	}
	
	public int createAsyncMshReply(EBXMLPFIBMSH ibmsh, IBMSH outMsgObject, String stateID, int errCode, BCTrace trace)
	{
		
		return 8;
	}
	
	public MessageData createAsyncBmhReply(EBXMLPFIBBMH service,String stateID, int errCode, BCTrace trace)
	{
		// With no reply built, callers of the default get null rather than a MessageData.
		return null;
	}	
	
	public int hibernateOnReceivingMsg(EBXMLPFIBMSH ibmsh, String stateID, int errCode, BCTrace trace)
	{
		return  8;
	}
	
	public int handleSyncReplyInMsh(EBXMLSyncReplyContext messageReplyContext,EBXMLPFOBMSH serivce,EBXMLOBMSH obmsh,String stateID, int errCode, BCTrace trace)
	{
		return 8;
	}
	
	public int handleSyncReplyInBmh(EBXMLPFOBBMH service,String stateID, int errCode, BCTrace trace)
	{
		return 8;
	}
	
	public int handleAsyncMsgInMsh(EBXMLPFIBMSH service, EBXMLIBMSH obmsh,String stateID, int errCode, BCTrace trace)
	{
		return 8;
	}
	
	public int handleAsyncMsgInBmh(EBXMLPFIBBMH service, String stateID, int errCode, BCTrace trace)
	{
		return 8;
	}
	
	public int handleBmhAsyncAckReply(EBXMLPFIBBMH service, String stateID, int errCode, BCTrace trace)
	{
		return 8;
	}
}
