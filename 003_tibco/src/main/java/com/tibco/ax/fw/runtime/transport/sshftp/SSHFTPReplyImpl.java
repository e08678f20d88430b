/*
 * Holds a reply's message, code, file name, path, local directory, remote file list and operation
 * id. Only the message, code and operation id have setters here; the other fields are protected
 * and have only getters.
 */
package com.tibco.ax.fw.runtime.transport.sshftp;

import java.util.Vector;

/**
 * {@link SSHFTPReply} implementation
 * <p>
 * Constants like {@link SSHFTPReply#POSITIVE_COMPLETION_REPLY_CODE}
 */
public class SSHFTPReplyImpl implements SSHFTPReply {

    /**
     * These are instance fields, not static ones, so each reply holds its own copy; REPLY_FAILURE
     * is 500.
     */
    public final int REPLY_SUCCESS = SSHFTPReply.POSITIVE_COMPLETION_REPLY_CODE;

    public final int REPLY_FAILURE = SSHFTPReply.PERMANENT_NEGATIVE_COMPLETION_REPLY_CODE;

    protected String mRetMsg = null;

    /**
     * Defaults to success (200), so a reply built with only a message reports success.
     */
    protected int mRetCode = REPLY_SUCCESS;

    protected String mFileName;

    protected String mFilePath;

    protected String mLocalDir;

    protected Vector mRemoteList;

    protected String mOpID;

    public SSHFTPReplyImpl() {

    }

    /**
     * The code stays 200 here, so use the two-argument constructor to report a failure.
     */
    public SSHFTPReplyImpl(String msg) {
        this.mRetMsg = msg;
    }

    public SSHFTPReplyImpl(int code, String msg) {
        this.mRetMsg = msg;
        this.mRetCode = code;
    }

    @Override
    public String getReturnMsg() {
        return this.mRetMsg;
    }

    public void setMsg(String msg) {
        this.mRetMsg = msg;
    }

    @Override
    public int getReturnCode() {
        return this.mRetCode;
    }

    public void setCode(int code) {
        this.mRetCode = code;
    }

    @Override
    public Vector getRemoteFileList() {
        return mRemoteList;
    }

    @Override
    public String getFileName() {
        return mFileName;
    }

    /**
     * Returns the message alone, which is null for a reply built without one.
     */
    @Override
    public String toString() {
        return this.mRetMsg;
    }

    @Override
    public void setOperationID(String opID) {
        mOpID = opID;
    }

    @Override
    public String getOperationID() {
        return mOpID;
    }


    @Override
    public String getFullFilePath() {
        return mFilePath;
    }
}
