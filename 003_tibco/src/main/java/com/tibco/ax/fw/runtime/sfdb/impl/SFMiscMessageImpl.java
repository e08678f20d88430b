/*
 * Flattens one message and one of its trading-partner entries into a map of strings under fixed
 * keys, for sending as a miscellaneous message. String fields that are null or empty are left out,
 * so a reader must expect missing keys. The keys isLast, direction, msgDeletedByTP and msgExpired
 * are always present. The message's getID goes under "storeID" and its user transaction ID under
 * "messageID".
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMsgTPInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.axis.utils.StringUtils;

public class SFMiscMessageImpl implements ISFMiscMessageSerializable
{
	private static final long serialVersionUID = -280789372000496863L;
	
	protected HashMap<String,String> mSerializedData ; 
	
	/**
	 * Both arguments must be non-null, since createMap calls methods on each. The map is filled
	 * once here and is not rebuilt when the source objects change later.
	 */
	public SFMiscMessageImpl(ISFMessage msg, ISFMsgTPInfo tpInfo)
	{
		mSerializedData = new HashMap<String, String>();
		createMap(msg, tpInfo);
	}

	/**
	 * Returns the live map, so changes made through it alter what this object carries.
	 */
	public Map<String, String> getData()
	{
		return this.mSerializedData;
	}

	private void createMap(ISFMessage msg, ISFMsgTPInfo tpInfo)
	{
		if(!StringUtils.isEmpty(msg.getID())){
			this.mSerializedData.put("storeID", msg.getID());
		}
		if(!StringUtils.isEmpty(msg.getUserTransactionID())){
			this.mSerializedData.put("messageID", msg.getUserTransactionID());
		}
		if(!StringUtils.isEmpty(msg.getProtocolName())){
			this.mSerializedData.put("protocolName", msg.getProtocolName());
		}
		if(!StringUtils.isEmpty(msg.getOperationID())){
			this.mSerializedData.put("operationID", msg.getOperationID());
		}
		if(!StringUtils.isEmpty(msg.getActionType())){
			this.mSerializedData.put("actionType", msg.getActionType());
		}
		if(!StringUtils.isEmpty(msg.getCorrelationID())){
			this.mSerializedData.put("correlationID", msg.getCorrelationID());
		}
		if(!StringUtils.isEmpty(msg.getStatus())){
			this.mSerializedData.put("status", msg.getStatus());
		}
		this.mSerializedData.put("isLast", String.valueOf(msg.isLast()));
		this.mSerializedData.put("direction", String.valueOf(msg.getDirection()));

		if(!StringUtils.isEmpty(tpInfo.getAuditContextID())){
			this.mSerializedData.put("auditLogContextID", tpInfo.getAuditContextID());
		}
		if(!StringUtils.isEmpty(tpInfo.getHostName())){
			this.mSerializedData.put("hostName", tpInfo.getHostName());
		}
		if(!StringUtils.isEmpty(tpInfo.getPartnerName())){
			this.mSerializedData.put("tpName", tpInfo.getPartnerName());
		}
		if(!StringUtils.isEmpty(tpInfo.getStatus())){
			this.mSerializedData.put("tpStatus", tpInfo.getStatus());
		}
		if(tpInfo.getExpirationTime() != null){
			// Converts through Date so that toString prints Date's default text in the JVM time
			// zone, which drops the Timestamp's fractional seconds.
			this.mSerializedData.put("expirationTime", new Date(tpInfo.getExpirationTime().getTime()).toString());
		}
		// a message not deleted by the trading partner is reported as expired
		this.mSerializedData.put("msgDeletedByTP", String.valueOf(tpInfo.isMarkedForDelete()));
		// With the flag at 1 the two entries are "true" and "false"; with any other value they are
		// "false" and "true".
		this.mSerializedData.put("msgExpired", tpInfo.isMarkedForDelete()?String.valueOf(false):"true");
	}
}
