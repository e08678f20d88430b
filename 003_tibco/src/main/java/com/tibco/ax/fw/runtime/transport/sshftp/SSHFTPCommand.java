/*
 * Holds one SFTP operation request as plain fields. The operation is given either as an int code
 * from the CMD_ constants or as a string, together with an argument, a payload object, a file name
 * and directory, a URL head and a local root directory. MTClient reads these fields directly: it
 * joins mFileDir and mFileName into the remote path, uses mArg as the new name for a rename, and
 * uses mRootDir as the local folder for a download.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

/**
 * Tibco SSHFTP commands
 * <p>
 * Constants like {@link #CMD_OPEN_FILE}
 */
class SSHFTPCommand {

    static final int CMD_CLOSE_FILE = 1;

    static final int CMD_SET_ATTS_FILE = 2;

    static final int CMD_GET_ATTS_FILE = 3;

    static final int CMD_GET_ATTS_FILE_SVR = 4;

    static final int CMD_MAKE_DIR = 5;

    static final int CMD_OPEN_FILE = 6;

    static final int CMD_OPEN_DIR = 7;

    static final int CMD_READ_FILE_OFFSET_BUFFER = 8;

    static final int CMD_READ_FILE_OFFSET_FILE = 9;

    static final int CMD_READ_DIR = 10;

    static final int CMD_READ_FULL_FILE = 11;

    static final int CMD_REMOVE_FILE = 12;

    static final int CMD_RENAME_FILE = 13;

    static final int CMD_REMOVE_DIR = 14;

    static final int CMD_TERMINATE_CONN = 15;

    static final int CMD_WRITE_OFFSET_BUFFER = 16;

    static final int CMD_WRITE_FULL_FILE = 17;

    static final int CMD_APPEND_FULL_FILE = 18;

    // operations
    String mOper;

    // argument
    String mArg;

    // transfer object
    Object mPayload;

    String mFileName;

    String mUrlHead;

    String mRootDir;

    String mFileDir;

    int command;

    /**
     * Only this constructor sets command, and it leaves mOper null.
     */
    SSHFTPCommand(int oper, String arg, Object payload, String fileName, String dir, String url, String bcroot) {
        this.command = oper;
        this.mArg = arg;
        this.mPayload = payload;
        this.mFileName = fileName;
        this.mFileDir = dir;
        this.mUrlHead = url;
        this.mRootDir = bcroot;
    }

    /**
     * The string-operation constructors all chain up to this one and never set command, which
     * stays 0, a value that no CMD_ constant uses.
     */
    SSHFTPCommand(String oper, String arg) {
        this.mOper = oper;
        this.mArg = arg;
    }

    SSHFTPCommand(String oper, String arg, Object payload) {
        this(oper, arg);
        this.mPayload = payload;
    }

    SSHFTPCommand(String oper, String arg, Object payload, String fileName, String dir) {
        this(oper, arg, payload);
        this.mFileName = fileName;
        this.mFileDir = dir;
    }

    SSHFTPCommand(String oper, String arg, Object payload, String fileName, String dir, String url, String bcroot) {
        this(oper, arg, payload, fileName, dir);
        this.mUrlHead = url;
        this.mRootDir = bcroot;
    }
}
