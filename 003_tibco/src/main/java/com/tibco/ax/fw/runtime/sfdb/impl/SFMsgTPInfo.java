/*
 * Records one trading partner's handling of a stored message: status, times, message counts,
 * receipt address, opaque extra bytes and a delete mark. Each entry gets its own tpInfoID from
 * UUIDHexGenerator, while its message ID comes from the owning message it is built with. The owner
 * reference is kept and serialized with the entry. getID reads through that reference, so the
 * entry follows later changes to the owner's ID. Most members are plain accessors.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.Serializable;
import java.sql.Timestamp;

public class SFMsgTPInfo implements ISFMsgTPInfo, Serializable
{
	private static final long serialVersionUID = -8716712013625143742L;

	protected String mID;
	protected String mTpInfoID;
	protected String mProtocolName;
	protected String mPartnerName; 
	protected String mPartnerDomain; 
	protected String mPartnerID;
	protected String mPostName;
	protected String mHostDomain; 
	protected String mHostID; 
	protected String mHostName;
	protected String mStatus; 
	protected Timestamp mTime; 
	protected int mCurMsgCount;
	protected int mMaxMsgCount; 
	protected Timestamp mExpiryTime; 
	protected String mReturnRcpt; 
	/**
	 * Stored and returned by reference with no copy, so later changes a caller makes to the array
	 * show through getExtraInfo.
	 */
	protected byte [] mExtraInfo;
	protected String mUserOid;
	protected String mBriefDesc;
	protected String mAuditContextID;
	/**
	 * Integer flag; isMarkedForDelete treats only the value 1 as marked.
	 */
	protected int mMarkedForDel;


	private ISFMessage mOwner;

	/**
	 * The owner must be non-null, because its getID is called here and a null owner throws
	 * NullPointerException. The copy kept in mID is the fallback that getID returns only when no
	 * owner is held.
	 */
	public SFMsgTPInfo(ISFMessage owner)
	{
		this.mTpInfoID = UUIDHexGenerator.newUUID();
		this.mOwner = owner;
		this.mID = this.mOwner.getID();
	}


	public ISFMessage getOwner()
	{
		return this.mOwner;
	}

	public int getCurMsgCount()
	{
		return this.mCurMsgCount;
	}

	public void setCurMsgCount(int curCount)
	{
		this.mCurMsgCount = curCount;
	}

	public Timestamp getExpirationTime()
	{
		return this.mExpiryTime;
	}

	public String getHostDomain()
	{
		return this.mHostDomain;
	}

	public String getHostID()
	{
		return this.mHostID;
	}

	public String getHostName()
	{
		return this.mHostName;
	}

	/**
	 * While an owner is set, this returns the owner's current ID, so a value given to setID does
	 * not appear here. mID is returned only when mOwner is null.
	 */
	public String getID()
	{
		if (this.mOwner != null)
			return this.mOwner.getID();
		return this.mID;
	}

	public String getTpInfoID()
	{
		return this.mTpInfoID;
	}

	public void setTpInfoID(String id)
	{
		this.mTpInfoID = id;
	}

	public int getMaxMsgCount() 
	{
		return this.mMaxMsgCount;
	}

	public String getPartnerDomain() 
	{
		return this.mPartnerDomain;
	}

	public String getPartnerID()
	{
		return this.mPartnerID;
	}

	public String getPartnerName() 
	{
		return this.mPartnerName;
	}

	public String getProtocolName() 
	{
		return this.mProtocolName;
	}

	public String getReturnReceiptAddress()
	{
		return this.mReturnRcpt;
	}

	public String getStatus() 
	{
		return this.mStatus;
	}

	public Timestamp getTime() 
	{
		return this.mTime;
	}

	public void setExpirationTime(Timestamp time)
	{
		this.mExpiryTime = time;
	}

	public void setHostDomain(String hostDomain) 
	{
		this.mHostDomain = hostDomain;
	}

	public void setHostID(String hostID) 
	{
		this.mHostID = hostID;
	}

	public void setHostName(String hostName) 
	{
		this.mHostName = hostName;
	}

	public void setID(String id) 
	{
		this.mID = id;
	}

	public void setMaxMsgCount(int maxCount)
	{
		// Values of zero or below are stored as 1, so 0 or -5 become 1 and 3 stays 3. Once this
		// has been called the maximum is at least one; before any call it is 0.
		this.mMaxMsgCount = maxCount > 0 ? maxCount : 1;
	}

	public void setPartnerDomain(String partnerDomain) 
	{
		this.mPartnerDomain = partnerDomain;
	}

	public void setPartnerID(String partnerID) 
	{
		this.mPartnerID = partnerID;
	}

	public void setPartnerName(String partnerName) 
	{
		this.mPartnerName = partnerName;
	}

	public void setProtocolName(String protocolName) 
	{
		this.mProtocolName = protocolName;
	}

	public void setReturnReceiptAddress(String s)
	{
		this.mReturnRcpt = s;
	}

	public void setStatus(String status) 
	{
		this.mStatus = status;
	}

	public void setTime(Timestamp time) 
	{
		this.mTime = time;
	}

	public byte[] getExtraInfo() 
	{
		return this.mExtraInfo;
	}

	public void setExtraInfo(byte[] extrainfo)
	{
		this.mExtraInfo = extrainfo;
	}

	public void setUserName(String user)
	{	
		// Not used
	}

	/**
	 * Always returns null, since setUserName stores nothing.
	 */
	public String getUserName()
	{
		return null;
	}


	public void setUserOid(String userOid)
	{	
		this.mUserOid = userOid;
	}


	public String getUserOid()
	{
		return this.mUserOid;
	}

	public String getBriefDesc()
	{
		return this.mBriefDesc;
	}

	public void setBriefDesc(String desc)
	{
		this.mBriefDesc = desc;
	}

	public String getAuditContextID()
	{
		return this.mAuditContextID;
	}

	public void setAuditContextID(String aid)
	{
		this.mAuditContextID = aid;
	}

	/**
	 * Only exactly 1 counts as marked, so 0, 2 or -1 all give false. SFMiscMessageImpl uses this
	 * to set msgDeletedByTP, and SFMsgUtils uses it to skip entries on the expiry-poller path.
	 */
	public boolean isMarkedForDelete()
	{
		return (this.mMarkedForDel == 1);
	}

	public void setMarkedForDelete(int del)
	{
		this.mMarkedForDel = del;
	}

}
