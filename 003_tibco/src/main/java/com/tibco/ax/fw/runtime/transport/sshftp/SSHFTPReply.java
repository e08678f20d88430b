/*
 * Adds FTP-numbered reply codes to the reply contract: 200 for success and 5xx for permanent
 * failures such as bad arguments, unimplemented commands, unavailable files or disallowed names.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import com.tibco.ax.fw.runtime.transport.IFTPFlavorReply;

/**
 * Tibco SSHFTP reply interface
 * <p>
 * Constants like {@link #POSITIVE_COMPLETION_REPLY_CODE}
 */
public interface SSHFTPReply extends IFTPFlavorReply {

    static final int POSITIVE_COMPLETION_REPLY_CODE = 200;

    static final int PERMANENT_NEGATIVE_COMPLETION_REPLY_CODE = 500;

    static final int SYNTAX_ERROR_IN_ARGUMENTS_CODE = 501;

    static final int COMMAND_NOT_IMPLEMENTED_CODE = 502;

    static final int PERMANENTLY_UNAVAILABLE_FILE_CODE = 550;

    static final int FILE_NAME_NOT_ALLOWED_CODE = 553;
}
