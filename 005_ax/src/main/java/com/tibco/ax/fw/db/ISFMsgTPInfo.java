package com.tibco.ax.fw.db;

import java.sql.Timestamp;

/**
 * Models the partner connection state. This 
 * interface also provide an interface for adding a partner to the list of partners
 * associated with a message
 *
 * Each Partner Info instance belongs exactly to one SFMessage	
 * 
 */
public interface ISFMsgTPInfo extends ISFMsgStatusConstants {

	// field aliases
	public static final String FLD_ID				= "TRANS_ID";	
	/**
	 * FLD_ID is "TRANS_ID", the same value as ISFMessage.FLD_ID, so partner info and its message
	 * refer to the same column name.
	 */
	public static final String FLD_TPINFO_ID		= "TPINFO_ID";
	public static final String FLD_PARTNER_NAME		= "TPNAME";
	public static final String FLD_PARTNER_DOMAIN	= "TPDOMAIN";
	public static final String FLD_PARTNER_ID		= "TPID";	// remote party identifier
	public static final String FLD_HOST_NAME		= "HOSTNAME";
	public static final String FLD_HOST_DOMAIN		= "HOSTDOMAIN";
	public static final String FLD_HOST_ID			= "HOSTID";	// host party identifier
	public static final String FLD_RETURN_RCPT		= "RTN_RECEIPT";
	public static final String FLD_TIMESTAMP		= "TS";
	public static final String FLD_EXPIRATION		= "EXPIRATION";
	/**
	 * The current count can only be read. Only the maximum count has a setter.
	 */
	public static final String FLD_MAXMSGCOUNT		= "MAXMSGCOUNT";
	public static final String FLD_CURMSGCOUNT		= "CURMSGCOUNT";
	public static final String FLD_AUX1				= "AUX1";	
	public static final String FLD_AUX2				= "AUX2";	
	public static final String FLD_AUX3				= "AUX3";	
	/**
	 * AUX4 and AUX5 have the same values as the message aliases, but this record has no Aux4 or
	 * Aux5 accessors.
	 */
	public static final String FLD_AUX4				= "AUX4";	
	public static final String FLD_AUX5				= "AUX5";
	public static final String FLD_STATUS			= "STATUS";
	public static final String FLD_AUDITLOG_CONTEXTID= "AUDITLOG_CONTEXTID";
	public static final String FLD_MARKED_DEL		= "MARKED_DEL";
	public static final String FLD_EXTRA_INFO		= "EXTRA_INFO";

	public ISFMessage getOwner();				// get a ptr to the associated message

	/**
	 * This returns the ID of the owning message, not of this partner record. That ID comes from
	 * getTpInfoID, which has no setter.
	 */
	public String getID();						// returns the message ID

	public void setID(String sInID);

	public String getTpInfoID();
	
	public String getPartnerName();
	public void setPartnerName(String sInPartnerName);

	public String getPartnerDomain();
	public void setPartnerDomain(String sInPartnerDomain);	

	public String getPartnerID();
	public void setPartnerID(String pID);

	public String getHostName();
	public void setHostName(String sInHostName);

	public String getHostDomain();
	public void setHostDomain(String sInHostDomain);	
	public String getHostID();
	public void setHostID(String pID);

	public void setStatus(String sInStatus);
	public String getStatus();

	public Timestamp getTime();
	public void setTime(Timestamp pTimestamp);

	public Timestamp getExpirationTime();
	public void setExpirationTime(Timestamp pTimestamp);

	public int getCurMsgCount(); 
	public int getMaxMsgCount();
	public void setMaxMsgCount(int pMaxMsgCount);

	public String getReturnReceiptAddress();
	public void setReturnReceiptAddress(String pInAddress);	

	/**
	 * The raw bytes map to FLD_EXTRA_INFO.
	 */
	public byte[] getExtraInfo();
	public void setExtraInfo(byte[] pInData);

	public void setUserOid(String repOid);
	public String getUserOid();
	public String getBriefDesc();
	public void setBriefDesc(String briefDesc);

	public void setUserName(String userName);
	public String getUserName();

	public String getAuditContextID();
	public void setAuditContextID(String pContextID);

	/*
	 * Indicates whether TPInfo has been marked for deletion
	 * Based on db value - FLD_MARKED_DEL
	 */
	public boolean isMarkedForDelete();
}
