/*
 * Names the numeric FTP reply codes that callers compare against a reply's return code. They are
 * grouped by first digit: 1xx preliminary, 2xx completion, 3xx more input needed, 4xx transient
 * failure and 5xx permanent failure. The interface declares no methods of its own. Through the
 * HTTP proxy session the code holds the proxy's HTTP status instead, so it may match none of these
 * constants.
 */
package com.tibco.ax.fw.runtime.transport.ftp;

import com.tibco.ax.fw.runtime.transport.IFTPFlavorReply;

public interface FTPReply extends IFTPFlavorReply
{
	/**
	 * 1xx: the server has accepted the request, and another reply will follow.
	 */
	public static final int RESTART_MARKER_REPLY_CODE = 110;
	public static final int WILL_BE_READY_IN_MINUTES_CODE = 120;
	public static final int DATA_CONNECTION_ALREADY_OPENED_CODE = 125;
	public static final int DATA_CONNECTION_ABOUT_TO_BE_OPENED_CODE = 150;
	/**
	 * 2xx: the command finished successfully.
	 */
	public static final int POSITIVE_COMPLETION_REPLY_CODE = 200;
	public static final int SUPERFLOUS_COMMAND_CODE = 202;
	public static final int SYSTEM_STATUS_OR_HELP_REPLY_CODE = 211;
	public static final int DIRECTORY_STATUS_CODE = 212;
	public static final int FILE_STATUS_CODE = 213;
	public static final int HELP_MESSAGE_CODE = 214;
	public static final int SYSTEM_TYPE_NAME_CODE = 215;	//"NAME" system type. Where NAME is an official system name from the list in the Assigned Numbers document.
	public static final int CONTROL_CONNECTION_OPENED_CODE = 220;
	public static final int CONTROL_CONNECTION_CLOSED_CODE = 221;
	public static final int DATA_CONNECTION_OPENED_CODE = 225;
	public static final int DATA_CONNECTION_CLOSED_CODE = 226;
	public static final int ENTERING_PASSIVE_MODE_CODE = 227;
	public static final int USER_LOGGED_IN_CODE = 230;
	public static final int REQUESTED_FILE_ACTION_OK_CODE = 250;
	public static final int PATHNAME_CREATED_CODE = 257;
	/**
	 * 3xx: the server needs another command, such as a password, before it can finish.
	 */
	public static final int USERNAME_OK_NEED_PASSWORD_CODE = 331;
	public static final int NEED_ACCOUNT_FOR_LOGIN_CODE = 332;
	public static final int REQUESTED_FILE_ACTION_PENDING_CODE = 350;
	/**
	 * 4xx: a temporary failure; the same command may succeed later.
	 */
	public static final int SERVICE_NOT_AVAILABLE_CODE = 421;
	public static final int CAN_T_OPEN_DATA_CONNECTION_CODE = 425;
	public static final int DATA_CONNECTION_ABORTED_CODE = 426;
	public static final int TRANSIENT_UNAVAILABLE_FILE_CODE = 450;
	public static final int TRANSIENT_LOCAL_PROCESSING_ERROR_CODE = 451;
	public static final int TRANSIENT_INSUFFICIENT_STORAGE_SPACE_CODE = 452;
	/**
	 * 5xx: a permanent failure; repeating the command unchanged will not succeed.
	 */
	public static final int PERMANENT_NEGATIVE_COMPLETION_REPLY_CODE = 500;
	public static final int SYNTAX_ERROR_IN_ARGUMENTS_CODE = 501;
	public static final int COMMAND_NOT_IMPLEMENTED_CODE = 502;
	public static final int BAD_COMMAND_SEQUENCE_CODE = 503;
	public static final int COMMAND_NOT_IMPLEMENTED_FOR_THAT_PARAMETER_CODE = 504;
	public static final int NOT_LOGGED_IN_CODE = 530;
	public static final int NEED_ACCOUNT_FOR_STORING_FILES_CODE = 532;
	public static final int PERMANENTLY_UNAVAILABLE_FILE_CODE = 550;
	public static final int PAGE_TYPE_UNKNOWN_CODE = 551;
	public static final int EXCEEDED_STORAGE_ALLOCATION_CODE = 552;
	public static final int FILE_NAME_NOT_ALLOWED_CODE = 553;
}
