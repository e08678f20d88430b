/*
 * Builds the string-map summary of a message and one partner entry, then relays it to another
 * component on the misc-message channel. The builder can return null instead of a summary, and the
 * sender only logs failures without throwing an Exception to its caller.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.runtime.transport.interComponent.InterCompCommunicator;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayRequest;
import com.tibco.ax.fw.runtime.transport.interComponent.RelayResponse;
import com.tibco.ax.fw.util.B2BException;
import com.tibco.ax.fw.util.BCTrace;

public class SFMsgUtils
{
	/**
	 * Returns null for a null message, and also when bFromExpiryPoller is true and the entry is
	 * already marked for deletion, so callers must check for null before sending. Outside the
	 * poller path tpInfo is not checked here, but SFMiscMessageImpl dereferences it.
	 */
	public static ISFMiscMessageSerializable getSerializableSFMiscMsg(ISFMessage msg,  ISFMsgTPInfo tpInfo, boolean bFromExpiryPoller)
	{
		ISFMiscMessageSerializable ser = null;
		if (msg == null){
			return ser;
		}

		if(bFromExpiryPoller){
			// the expiry poller skips entries already marked for deletion
			if(tpInfo.isMarkedForDelete()){
				return ser;
			}
		}

		ser = new SFMiscMessageImpl(msg, tpInfo);
		return ser;


	}
	
	public static void sendMiscMessage(ISFMiscMessageSerializable ser, String protocolName, BCTrace trace)
	{
		try
		{
			RelayRequest rr = new RelayRequest(ser, protocolName, 100.0);
			RelayResponse rresp = InterCompCommunicator.sendInterCompRequest(rr, InterCompCommunicator.IC_MISC_MSG);
			// A missing response and a status code equal to "Error" both count as failure. The
			// B2BException thrown here is caught below and only logged.
			if (rresp == null || (rresp != null && "Error".equals(rresp.getStatusCode()))) 
			{     
				throw new B2BException("Error while sending misc message for storeID: " + ser.getData().get("storeID"));
			}  
			trace.info("Store/Forward Msg: Published request for storeID: " + ser.getData().get("storeID"));
		}
		catch(Exception e)
		{
			// The stack trace is written only when debug tracing is on.
			trace.error("Error Error while sending misc message for storeID: " + ser.getData().get("storeID"));
			if(trace.isDebug())
				trace.trace(e);
		}
		
	}
}
