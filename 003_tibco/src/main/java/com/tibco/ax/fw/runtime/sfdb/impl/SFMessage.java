/*
 * Holds the fields of one stored message, with its attachments and per-partner tracking entries,
 * and serves them through plain getters and setters. Each new instance gets a fresh ID from
 * UUIDHexGenerator, and entries made by createNewTPInfo read that ID back through their owner
 * reference. The attachment list is created only when first needed, while the partner-entry list
 * always exists. Both create methods append the new child and return it for the caller to fill in.
 * The six auxiliary columns live in one map rather than in separate fields.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

import com.tibco.ax.fw.db.ESFDBAction;
import com.tibco.ax.fw.db.IMessageAttachment;
import com.tibco.ax.fw.db.ISFMessage;
import com.tibco.ax.fw.db.ISFMsgTPInfo;
import com.tibco.ax.fw.util.UUIDHexGenerator;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SFMessage implements ISFMessage, Serializable 
{

	/**
	 * Kept fixed so that instances serialized earlier still deserialize; changing it makes Java
	 * serialization reject them with InvalidClassException.
	 */
	static final long serialVersionUID = -3342422344537893501L;

	/**
	 * Generated for each instance by the field initializer, before the constructor body runs.
	 * setID replaces it, and SFMsgTPInfo entries created from this message then report the new
	 * value because they read it through their owner.
	 */
	private String ID = UUIDHexGenerator.newUUID();
	private String userTransactionID;
	private String protocolName;
	private String protocolVersion;
	private String partnerName;
	private String partnerDomain;
	private String partnerID;
	private String hostName;
	private String hostDomain;
	private String hostID;
	private String operationID;
	private int operationType;
	private String correlationID;
	private String actionType;
	private String status;
	private String ebms3MPC;
	private String ebms3Username;
	private String messageID;
	/**
	 * Keyed by the literal names "AUX4" to "AUX9". A getter returns null when its
	 * setter never ran.
	 */
	private Map<String,String> mAuxColumns;

	/**
	 * Defaults to false until setDirection is called; SFMiscMessageImpl writes it out as "true" or
	 * "false".
	 */
	private boolean direction;
	private Timestamp time;
	/**
	 * Stays null until setAttachments, addAttachment or createNewAttachment runs, so
	 * getAttachments can return null.
	 */
	private List<IMessageAttachment> attachments;
	/**
	 * Created eagerly and never replaced by any method here, so addTPInfo and createNewTPInfo need
	 * no null check.
	 */
	private List<ISFMsgTPInfo> tpList = new ArrayList<ISFMsgTPInfo>();
	/**
	 * Null means setLast was never called, and isLast then reports true.
	 */
	private Boolean isLast = null;
	protected ESFDBAction mDBAction = ESFDBAction.NONE;

	public SFMessage()
	{
		mAuxColumns = new HashMap<String,String>(); 
	}

	public String getID()
	{
		return ID;
	}

	public void setID(String id)
	{
		ID = id;
	}

	public String getUserTransactionID()
	{
		return userTransactionID;
	}

	public void setUserTransactionID(String userTransactionID)
	{
		this.userTransactionID = userTransactionID;
	}

	public String getProtocolName()
	{
		return protocolName;
	}

	public void setProtocolName(String protocolName)
	{
		this.protocolName = protocolName;
	}

	public String getProtocolVersion() 
	{
		return protocolVersion;
	}

	public void setProtocolVersion(String protocolVersion) 
	{
		this.protocolVersion = protocolVersion;
	}

	public String getPartnerName()
	{
		return partnerName;
	}

	public void setPartnerName(String partnerName)
	{
		this.partnerName = partnerName;
	}

	public String getPartnerDomain()
	{
		return partnerDomain;
	}

	public void setPartnerDomain(String partnerDomain)
	{
		this.partnerDomain = partnerDomain;
	}

	public String getPartnerID()
	{
		return partnerID;
	}

	public void setPartnerID(String partnerID)
	{
		this.partnerID = partnerID;
	}

	public String getHostName()
	{
		return hostName;
	}

	public void setHostName(String hostName)
	{
		this.hostName = hostName;
	}

	public String getHostDomain()
	{
		return hostDomain;
	}

	public void setHostDomain(String hostDomain)
	{
		this.hostDomain = hostDomain;
	}

	public String getHostID()
	{
		return hostID;
	}

	public void setHostID(String hostID)
	{
		this.hostID = hostID;
	}

	public String getOperationID()
	{
		return operationID;
	}

	public void setOperationID(String operationID)
	{
		this.operationID = operationID;
	}

	public int getOperationType()
	{
		return operationType;
	}

	public void setOperationType(int operationType)
	{
		this.operationType = operationType;
	}

	public String getCorrelationID()
	{
		return this.correlationID;
	}

	public void setCorrelationID(String correlationID)
	{
		this.correlationID = correlationID;
	}

	public void setActionType(String type)
	{
		actionType = type;
	}

	public String getActionType()
	{
		return actionType;
	}


	public void setStatus(String status)
	{
		this.status = status;
	}

	public String getStatus()
	{
		return status;
	}

	public boolean getDirection()
	{
		return this.direction;
	}

	public void setDirection(boolean direction)
	{
		this.direction = direction;
	}

	public Timestamp getTime()
	{
		return time;
	}

	public void setTime(Timestamp time)
	{
		this.time = time;
	}

	public List<IMessageAttachment> getAttachments()
	{
		return this.attachments;
	}

	public void setAttachments(List<IMessageAttachment> attachments)
	{
		this.attachments = attachments;
	}

	/**
	 * Creates the list on first use; a null argument is still added as an element.
	 */
	public void addAttachment(IMessageAttachment attachment)
	{
		if (attachments == null)
		{
			attachments = new ArrayList<IMessageAttachment>();
		}
		attachments.add(attachment);    
	}

	/**
	 * Returns null both when the list is null and when it is empty.
	 */
	public IMessageAttachment getFirstAttachment()
	{
		IMessageAttachment att = null;

		if (attachments != null)
		{
			if (attachments.size() > 0)
			{
				att = attachments.get(0);
			}
		}

		return att;
	}

	/**
	 * Sums getPayloadSize over every element and returns 0 when there are no attachments; for
	 * example, payloads of 100 and 250 give 350. Each element is dereferenced, so none may be
	 * null.
	 */
	public long getAttachmentSize()
	{
		long size = 0;

		if (attachments != null)
		{
			for (int j = 0; j < attachments.size(); j++)
			{
				IMessageAttachment att = attachments.get(j);
				size += att.getPayloadSize();
			}
		}

		return size;
	}




	/**
	 * Returns the internal list itself, so items a caller adds through it become part of this
	 * message.
	 */
	public List<ISFMsgTPInfo>  getTPDetails()
	{
		return tpList;
	}

	public void addTPInfo(ISFMsgTPInfo tpDetails)
	{
		tpList.add(tpDetails);
	}


	/**
	 * The new attachment is built with this message as its argument and is already in the list
	 * when returned. Passing the same object to addAttachment afterwards would store it twice.
	 */
	public IMessageAttachment createNewAttachment()
	{
		if (attachments == null)
		{
			attachments = new ArrayList<IMessageAttachment>();
		}
		IMessageAttachment att = new MessageAttachment(this);
		attachments.add(att);
		return att;
	}

	/**
	 * The new entry copies this message's current ID, keeps a reference to this message, and is
	 * appended before it is returned.
	 */
	public ISFMsgTPInfo createNewTPInfo()
	{
		ISFMsgTPInfo tpInfo = new SFMsgTPInfo(this);
		tpList.add(tpInfo);
		return tpInfo;
	}


	public ISFMsgTPInfo getFirstTPDetail()
	{
		ISFMsgTPInfo tpInfo = null;
		if (tpList != null)
		{
			if (tpList.size() > 0)
			{
				tpInfo = tpList.get(0);
			}
		}
		return tpInfo;
	}



	public ESFDBAction getDBAction() 
	{
		return this.mDBAction;
	}

	public void setDBAction(ESFDBAction ac)
	{
		this.mDBAction = ac;
	}

	public void setLast(boolean v)
	{
		isLast = new Boolean(v);
	}

	/**
	 * A flag that was never set counts as true, so a message is treated as the last one unless
	 * setLast(false) was called.
	 */
	public boolean isLast()
	{
		return (isLast == null ? true : isLast.booleanValue());
	}


	/**
	 * Stores under the key "AUX8". Passing null stores null, which getAux8 returns just as it
	 * would for an unset key.
	 */
	public void setAux8(String aux8)
	{
		this.mAuxColumns.put("AUX8", aux8);
	}

	public String getAux8()
	{
		return this.mAuxColumns.get("AUX8");
	}

	public void setAux9(String aux9)
	{
		this.mAuxColumns.put("AUX9", aux9);
	}

	public String getAux9()
	{	
		return this.mAuxColumns.get("AUX9");
	}

	public void setAux4(String aux4)
	{
		this.mAuxColumns.put("AUX4", aux4);
	}

	public String getAux4()
	{
		return this.mAuxColumns.get("AUX4");
	}

	public void setAux5(String aux5)
	{
		this.mAuxColumns.put("AUX5", aux5);
	}

	public String getAux5()
	{	
		return this.mAuxColumns.get("AUX5");
	}

	public void setAux6(String aux6)
	{
		this.mAuxColumns.put("AUX6", aux6);
	}

	public String getAux6()
	{
		return this.mAuxColumns.get("AUX6");
	}

	public void setAux7(String aux7)
	{
		this.mAuxColumns.put("AUX7", aux7);
	}

	public String getAux7()
	{
		return this.mAuxColumns.get("AUX7");
	}
}
