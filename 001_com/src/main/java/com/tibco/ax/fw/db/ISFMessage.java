package com.tibco.ax.fw.db;

import java.sql.Timestamp;
import java.util.List;

/**
 * This class represents the interface for the SFMessage table.
 */
public interface ISFMessage extends ISFMsgStatusConstants{

	/**
	 * Defines the operation flow direction type - the message is received
	 * from the partner and the operation is considered to be initiated by the partner.
	 */
	
	public static final boolean PARTNER_INITIATE = false;
	
	/**
	 * Defines the operation flow direction type - the message is sent
	 * to the partner and the operation is considered to be initiated by the host.
	 */
	public static final boolean HOST_INITIATE = true; //  - the message is sent to the partner
	
	/**
	 * Defines the operation type Notification. The business logic will send the message
	 * to the partner and do not expect to receive response for this message in the context
	 * of the operation.
	 */
	public static final int NOTIFY = 0;
	
	/**
	 * Defines the operation type Asynchronous. The business logic will send the message
	 * to the partner and will expect to receive a response for this message later on within
	 * the context of this operation.
	 */
	public static final int ASYNC = 1;
	
	/**
	 * Values expected by setActionType and returned by getActionType.
	 */
	public static final String ACTION_NOTIFY = "Notify";
	public static final String ACTION_REQUEST = "Request";
	public static final String ACTION_RESPONSE = "Response";
	
	
	/**
	 * Column names of the SFMessage table. The message ID is stored in TRANS_ID, not in a column
	 * named ID.
	 */
	public static final String FLD_ID = "TRANS_ID";
	public static final String FLD_USER_TRANS_ID = "USER_TRANS_ID";
	public static final String FLD_PROTOCOL_NAME = "PROTOCOL_NAME";
	public static final String FLD_PROTOCOL_VERSION = "PROTOCOL_VERSION";
	public static final String FLD_OPERATION_ID = "OPERATION_ID";
	public static final String FLD_OPERATION_TYPE = "OPERATION_TYPE";
	public static final String FLD_CORRELATION_ID = "CORRELATION_ID";
	public static final String FLD_DIRECTION = "FLOW_DIRECTION";
	public static final String FLD_TIMESTAMP = "TS";
	public static final String FLD_ACTION_TYPE = "ACTION_TYPE";
	public static final String FLD_STATUS = "STATUS";
	/**
	 * The AUX1 column is reached through this name; there is no FLD_AUX1 constant.
	 */
	public static final String FLD_UPPER_CASE_OPID = "AUX1";
	public static final String FLD_AUX4 = "AUX4";
	public static final String FLD_AUX5 = "AUX5";
	public static final String FLD_AUX6 = "AUX6";
	public static final String FLD_AUX7 = "AUX7";
	public static final String FLD_AUX8 = "AUX8";
	public static final String FLD_AUX9 = "AUX9";


	public String getID();
	public void setID(String id);
	
	public String getUserTransactionID();
	public void setUserTransactionID(String id);
	
	public String getProtocolName();
	public void setProtocolName(String name);
	
	public String getProtocolVersion();
	public void setProtocolVersion(String version);
	
	public String getOperationID();
	public void setOperationID(String id);
	
	public int getOperationType();
	/**
	 * Takes NOTIFY (0) or ASYNC (1).
	 */
	public void setOperationType(int type); // NOTIFY | ASYNC
	
	public String getCorrelationID();
	public void setCorrelationID(String id);
	
	/**
	 * true means HOST_INITIATE (sent to the partner); false means PARTNER_INITIATE (received from
	 * the partner).
	 */
	public boolean getDirection(); // HOST_INITIATE | PARTNER_INITIATE

	public void setDirection(boolean direction);
	
	public void setActionType(String fld_actionType);
	public String getActionType();
	
	public void setStatus(String fld_status);
	public String getStatus();
	
	
	public Timestamp getTime();
	public void setTime(Timestamp time);
	
	public IMessageAttachment createNewAttachment();
	/**
	 * Returned as long so a total above Integer.MAX_VALUE bytes still fits.
	 */
	public long getAttachmentSize();
	public IMessageAttachment getFirstAttachment();
	public List<IMessageAttachment> getAttachments();
	
	public ISFMsgTPInfo createNewTPInfo();
	public ISFMsgTPInfo getFirstTPDetail();
	public List<ISFMsgTPInfo> getTPDetails();
	public ESFDBAction getDBAction();
	
	public boolean isLast();
	
	/**
	 * AUX8 and AUX9 have accessors here; AUX1 to AUX3 do not.
	 */
	public String getAux8();
	public void setAux8(String aux8);
	public String getAux9();
	public void setAux9( String aux9);
	public void setAux4( String x );
	public String getAux4();
	public void setAux5( String x );
	public String getAux5();
	public void setAux6( String x );
	public String getAux6();
	public void setAux7( String x );
	public String getAux7();

	
}
