/*
 * String constants whose literal values serve as keys; ISFMiscMessageSerializable inherits them,
 * and its getData returns a string-keyed map.
 */
package com.tibco.ax.fw.runtime.sfdb.impl;

public interface ISFMiscMsgConstants {

	public static final String M_STOREID = "storeID";

	public static final String M_MESSAGEID = "messageID";

	public static final String M_OPERATIONID = "operationID";

	public static final String M_OPERATIONTYPE = "operationType";

	public static final String M_PROTOCOLNAME = "protocolName";

	public static final String M_CORRELATIONID = "correlationID";

	public static final String M_DIRECTION = "direction";

	public static final String M_ACTIONTYPE = "actionType";

	public static final String M_STATUS = "status";

	public static final String M_ISLAST = "isLast";

	public static final String T_TPNAME = "tpName";

	public static final String T_HOSTNAME = "hostName";

	/**
	 * The value is "tpStatus", not "status", so this key cannot collide with M_STATUS if both
	 * appear in one map; changing either literal changes the key that any code relying on it reads
	 * or writes.
	 */
	public static final String T_STATUS = "tpStatus";

	public static final String T_USERNAME = "userName";

	public static final String T_EXPIRATION = "expirationTime";

	public static final String T_AUDITLOG_CONTEXTID = "auditLogContextID";
	
	public static final String T_MSG_DELETED_BY_TP = "msgDeletedByTP";
	
	public static final String T_MSG_EXPIRED = "msgExpired";
}
