package com.tibco.ax.fw.db;

import java.sql.Timestamp;
import java.util.List;

/**
 * Defines the parent/Master message component of a message.
 *
 * Each Message instance has 0 or more ISFMsgTPInfo instances.
 * 
 */
public interface ISFMessage extends ISFMsgStatusConstants {

	// field aliases
	public static final String FLD_ID					= "TRANS_ID";
	/**
	 * These constants are column aliases. FLD_ID and FLD_TIMESTAMP have the same values as
	 * ISFMsgTPInfo.FLD_ID and FLD_TIMESTAMP, and callers rely on that when referring to the
	 * columns of either record.
	 */
	public static final String FLD_USER_TRANS_ID		= "USER_TRANS_ID";
	public static final String FLD_PROTOCOL_NAME		= "PROTOCOL_NAME";
	public static final String FLD_PROTOCOL_VERSION		= "PROTOCOL_VERSION";
	public static final String FLD_OPERATION_ID			= "OPERATION_ID";
	public static final String FLD_OPERATION_TYPE		= "OPERATION_TYPE";
	public static final String FLD_CORRELATION_ID		= "CORRELATION_ID";
	public static final String FLD_DIRECTION			= "FLOW_DIRECTION";
	public static final String FLD_TIMESTAMP			= "TS";
	public static final String FLD_ACTION_TYPE			= "ACTION_TYPE";
	public static final String FLD_STATUS				= "STATUS";
	/**
	 * The upper-case operation ID is stored in the AUX1 column. No getter for Aux1 is declared
	 * here.
	 */
	public static final String FLD_UPPER_CASE_OPID		= "AUX1";
	public static final String FLD_AUX4					= "AUX4";
	public static final String FLD_AUX5					= "AUX5";
	public static final String FLD_AUX6					= "AUX6";
	public static final String FLD_AUX7					= "AUX7";
	public static final String FLD_AUX8					= "AUX8";
	public static final String FLD_AUX9					= "AUX9";
	
	/**
	 * These are the two possible values of getDirection: true means the host started the exchange,
	 * and false means the partner did.
	 */
	public static final boolean PARTNER_INITIATE	= false;
	public static final boolean HOST_INITIATE		= true;

	public static final int NOTIFY = 0;
	public static final int ASYNC  = 1;
	
	/**
	 * These are the string values for the action type; NOTIFY and ASYNC above are int constants.
	 */
	public static final String ACTION_NOTIFY   = "Notify";
	public static final String ACTION_REQUEST  = "Request";
	public static final String ACTION_RESPONSE = "Response";

	// accessor methods
	public String			getID();
	public void 			setID(String transID);

	public String			getUserTransactionID();
	public void				setUserTransactionID(String userTransID);

	public String			getProtocolName();
	public void				setProtocolName(String strProtocolName);

	public String			getProtocolVersion();
	public void				setProtocolVersion(String protocolVersion);

	public String			getOperationID();
	public void				setOperationID(String strOperationName);
	
	public int				getOperationType();
	public void				setOperationType(int operationType);
	
	public String			getCorrelationID();
	public void				setCorrelationID(String strCorrelationID);
	
	/**
	 * Compare the result against HOST_INITIATE or PARTNER_INITIATE, not against a literal.
	 */
	public boolean			getDirection();
	public void				setDirection(boolean direction);

	public void				setActionType(String pType);
	public String			getActionType();

	public void 			setStatus(String ipMsgStatus);
	public String 			getStatus();
	
	public Timestamp		getTime();
	public void 			setTime(Timestamp pTimestamp);
	/*
	 * creates a new attachmet 
	 *
	 * @return IMessageAttachment 
	 */
	public IMessageAttachment createNewAttachment();
	/**
	 * get the size of the message including all its attachments
	 *
	 * @return long 
	 */
	public long getAttachmentSize();
	/**
	 * get first available attachment if any else return null
	 *
	 * @return IMessageAttachment 
	 */
	public IMessageAttachment getFirstAttachment();
	/**
	 * get all message attachments 
	 *
	 * @return List 
	 */
	public List<IMessageAttachment> getAttachments();
	/**
	 * creates new partner information packaged with the message
	 *
	 * @return ISFMsgTPInfo 
	 */
	public ISFMsgTPInfo createNewTPInfo();
	/**
	 * A message may have no partner details at all, so callers must handle an empty list here.
	 */
	public ISFMsgTPInfo getFirstTPDetail();

	public List<ISFMsgTPInfo> getTPDetails();

	/*
	* flag to determine the action to perform on this message
	*
	*/
	public ESFDBAction getDBAction();

	public boolean isLast();

	/**
		Support for fields to define custom extension which can
		be applied to resolving resend requests.
	 */
	public String getAux8();

	public void setAux8(String aux8);

	public String getAux9();

	public void setAux9(String aux9);

	/**
	 * The Aux4 and Aux5 fields correspond to the FLD_AUX4 and FLD_AUX5 aliases.
	 */
	public void setAux4(String aux4);
	public String getAux4();

	public void setAux5(String aux5);
	public String getAux5();

	public void setAux6(String aux6);
	public String getAux6();

	public void setAux7(String aux7);
	public String getAux7();
}
