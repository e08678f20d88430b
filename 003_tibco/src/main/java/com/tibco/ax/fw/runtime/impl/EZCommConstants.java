/*
 * String values recorded as audit states at each step of a message's path: receipt from TP and
 * client authentication, acknowledgements to TP and PP, unpackaging and packaging, validation,
 * hand-off to PP, receipt from PP, sending to TP, fetching from the DMZ, and cancellation.
 */
package com.tibco.ax.fw.runtime.impl;

public interface EZCommConstants {
	 public final String AUDIT_STATE_RECEIVED_FROM_TP = "RECEIVED_FROM_TP";
	 public final String AUDIT_STATE_CLIENT_AUTH = "CLIENT_AUTHENTICATION";
	 public final String AUDIT_STATE_ACK_TO_TP = "ACK_TO_TP";
	 public final String AUDIT_STATE_UNPACKAGE_MSG = "UNPACKAGE_MSG";
	 public final String AUDIT_STATE_VALIDATE_IBMSG = "VALIDATE_MSG";
	 public final String AUDIT_STATE_SEND_TO_PP = "SEND_TO_PP";
	 public final String AUDIT_STATE_RECEIVED_FROM_PP = "RECEIVED_FROM_PP";
	 /**
	  * Has the same value as the inbound validation state, so both directions record VALIDATE_MSG.
	  */
	 public final String AUDIT_STATE_VALIDATE_OBMSG = "VALIDATE_MSG";
	 public final String AUDIT_STATE_PACKAGE_MSG = "PACKAGE_MSG";
	 public final String AUDIT_STATE_MSG_SEND_TO_TP = "SEND_TO_TP";
	 public final String AUDIT_STATE_MSG_ACK_TO_PP = "ACK_TO_PP";
	 public final String AUDIT_STATE_FETCHMSG_FROM_DMZ = "FETCHMSG_FROM_DMZ";
	 
	 public final String AUDIT_STATE_CANCELLED = "CANCELED";
}
