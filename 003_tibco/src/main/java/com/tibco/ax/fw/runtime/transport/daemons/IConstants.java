/*
 * Shared constants for the daemon package: aliases for the FileMode open modes and Action
 * operation codes, fixed message key strings, and a buffer size. Classes that implement this
 * interface can use these names without qualification, and since each alias points at the same
 * enum value, comparing a constant with the Action or FileMode value directly gives the same
 * result.
 */
package com.tibco.ax.fw.runtime.transport.daemons;

import com.tibco.ax.fw.runtime.transport.daemons.flavor.Action;
import com.tibco.ax.fw.runtime.transport.daemons.flavor.FileMode;

public interface IConstants {
  // file open modes
  public static final FileMode M_READ        = FileMode.READ;
  public static final FileMode M_WRITE       = FileMode.WRITE;
  public static final FileMode M_APPEND      = FileMode.APPEND;
  public static final FileMode M_CREATE      = FileMode.CREATE;
  public static final FileMode M_TRUNCATE    = FileMode.TRUNCATE;
  public static final FileMode M_QUERY       = FileMode.QUERY;

 
  /**
   * Operation codes aliased from Action, covering logon, logout, attribute and file or directory
   * reads, put, remove, rename, a beat, and three SSH-specific logon and password actions.
   */
  public static final Action OP_LOGON = Action.LOGON;

  public static final Action OP_LOGOUT = Action.LOGOUT;

  public static final Action OP_GETATT = Action.GETATT;

  public static final Action OP_GET_FILE = Action.GET_FILE;

  public static final Action OP_GET_DIR = Action.GET_DIR;

  public static final Action OP_PUT_FILE = Action.PUT_FILE;

  public static final Action OP_REMOVE = Action.REMOVE;

  public static final Action OP_RENAME = Action.RENAME;

  public static final Action OP_BEAT = Action.BEAT;

  public static final Action OP_SSH_LOGON_PWD = Action.SSH_LOGON_PWD;

  public static final Action OP_SSH_LOGON_PKEY = Action.SSH_LOGON_PKEY;

  public static final Action OP_SSH_CHANGE_PWD = Action.SSH_CHANGE_PWD;
 
  /**
   * Key strings for reply, closure and confirmation messages; only their values are fixed here, so
   * changing one changes what every user of the constant sends or compares against.
   */
  public static final String SYNC_REPLY      = "syncReply";

  public static final String DMZ_CLOSURE     = "dmz-closure";
  
  public static final String DMZ_CONFIRMATION= "confirmation";
  
  public static final String GATEWAY_TRANSPORT = "gatewaytransport";
  public static final String DMZMSH_MSG_REPLY_PREFIX = "dmzmsh-msg-reply-";
  public static final String DMZ_CONFIRMATION_CLOSURE = "dmz-confirmation-closure";
  
  /**
   * Buffer size of 4096, that is 4 times 1024.
   */
  public static final int BUFFER_LENGTH=4096;
}
