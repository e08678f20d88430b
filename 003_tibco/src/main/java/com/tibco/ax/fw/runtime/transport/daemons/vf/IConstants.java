/*
 * Shared string constants for the virtual file system. They cover the separators used to build and
 * split entry names, the inbox and outbox folder names, the system owner, a notification attribute
 * key, and the labels for each kind of construct in the VFS tree.
 */
package com.tibco.ax.fw.runtime.transport.daemons.vf;

public interface IConstants {

	public static final String ENTRY_NAME_FILE_SEP = "/";

	public static final String ENTRY_FILE_NAME_SEPERATOR = "#";

	public static final String ENTRY_NAME_INBOX = "inbox";

	public static final String ENTRY_NAME_OUTBOX = "outbox";

	public static final String ENTRY_NAME_OPERATION_SEP = ".";

	public static final String SYSTEM_OWNER = "root";

	public static final String SYSTEM_IS_NOTIFY_ALLOWED = "isNotifyAllowed";

	public static final String VFS_CONSTRUCT_NAME_ROOT = "ROOT";

	public static final String VFS_CONSTRUCT_NAME_INBOX_OUTBOX = "INBOX-OUTBOX";

	public static final String VFS_CONSTRUCT_NAME_EBABLEPROTOCOL = "ENABLEPROTOCOL";

	public static final String VFS_CONSTRUCT_NAME_OPERATION = "OPERATION";

	public static final String VFS_CONSTRUCT_NAME_SFFILE = "SF FILE";

	public static final String VFS_CONSTRUCT_NAME_REQUEST_RESPONSE = "REQUEST_RESPONSE";

}
